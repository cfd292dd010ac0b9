/*
 * Converts between strings and Numbers through DecimalFormat. It uses either a per-call pattern or
 * a default one, which starts as the pattern of a default-locale DecimalFormat. An invalid
 * per-call pattern falls back to the default instead of failing.
 */
package neo.util.collection;

import java.text.DecimalFormat;
import java.text.ParseException;

import org.apache.commons.lang.StringUtils;

public class StringNumberTransformer extends TwoWayTransformer<String, Number> {

    private String mDefaultDecimalFormatString = new DecimalFormat().toPattern();

    public StringNumberTransformer() {
        super(String.class, Number.class);
    }

    public StringNumberTransformer(String pDefaultDecimalFormatString) {
        this();
        mDefaultDecimalFormatString = pDefaultDecimalFormatString;
    }
    
    @Override
    protected Number fromAtoB(String pString) {
        return fromAtoB(pString, mDefaultDecimalFormatString);
    }

    public Number fromAtoB(String pString, String pDecimalFormatString) {
        if (StringUtils.isEmpty(pString)) {
            return null;
        }
        DecimalFormat numberFormat;
        try {
            numberFormat = new DecimalFormat(pDecimalFormatString);
        }
        catch (Exception e) {
            // Any failure, a null pattern included, falls back to the default. If the default
            // pattern is itself invalid, that exception escapes.
            numberFormat = new DecimalFormat(mDefaultDecimalFormatString);
        }
        try {
            // Parsing yields BigDecimal, so no precision is lost to double. parse reads from the
            // start and stops at the first character it cannot use, so "12abc" gives 12. Only text
            // with no leading number throws.
            numberFormat.setParseBigDecimal(true);
            return numberFormat.parse(pString);
        }
        catch (ParseException e) {
            throw new IllegalArgumentException(String.format(
                    "Failed to transform %s into a Number", String
                            .valueOf(pString)), e);
        }
    }

    @Override
    protected String fromBtoA(Number pNumber) {
        return fromBtoA(pNumber, mDefaultDecimalFormatString);
    }
    
    public String fromBtoA(Number pNumber, String pDecimalFormatString) {
        if (pNumber == null) {
            return null;
        }
        DecimalFormat numberFormat;
        try {
            numberFormat = new DecimalFormat(pDecimalFormatString);
        }
        catch (Exception e) {
            numberFormat = new DecimalFormat(mDefaultDecimalFormatString);
        }
        numberFormat.setParseBigDecimal(true);
        return numberFormat.format(pNumber);
    }

    public void setDefaultDecimalFormatString(String pDecimalFormatString) {
        mDefaultDecimalFormatString = pDecimalFormatString;
    }
}
