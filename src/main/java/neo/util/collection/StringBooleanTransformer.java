/*
 * Converts between strings and Booleans. A null or empty string gives null and any other goes to
 * StringUtil.getBoolean, while the reverse uses String.valueOf, so null becomes the text "null".
 */
package neo.util.collection;

import neo.util.StringUtil;

import org.apache.commons.lang.StringUtils;

public class StringBooleanTransformer extends TwoWayTransformer<String, Boolean> {

    public StringBooleanTransformer() {
        super(String.class, Boolean.class);
    }
    
    @Override
    protected Boolean fromAtoB(String pString) {
        if (StringUtils.isEmpty(pString)) {
            return null;
        }
        return StringUtil.getBoolean(pString);
    }

    @Override
    protected String fromBtoA(Boolean pBoolean) {
        return String.valueOf(pBoolean);
    }
}
