/*
 * Converts between strings and AWT colors. Text is decoded as an integer RGB value by
 * Color.decode, so "#00FF00" gives green, and colors are written back as hex through ColorUtil.
 */
package neo.util.collection;

import com.drasatia.common.util.ColorUtil;

import java.awt.Color;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class StringColorTransformer extends TwoWayTransformer<String, Color> {

    protected final Logger mLogger = Logger.getLogger(getClass());

    public StringColorTransformer() {
        super(String.class, Color.class);
    }

    @Override
    protected Color fromAtoB(String pString) {
        try {
            // Blank text, or text Color.decode cannot parse, yields null. A parse failure is only
            // logged as a warning.
            return (StringUtils.isBlank(pString) ? null : Color.decode(pString));
        }
        catch (NumberFormatException e) {
            mLogger.warn(String.format("Error decoding color value: %s; returning null",
                    pString), e);
            return null;
        }
    }

    @Override
    protected String fromBtoA(Color pColor) {
        return ColorUtil.toHexString(pColor);
    }
}
