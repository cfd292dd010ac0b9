/*
 * Static string helpers: a blank test, parsing delimited key=value text into a HashMap, lenient
 * boolean parsing, escaping of the characters <, >, & and ", formatting millisecond durations as
 * clock text, and rendering values, with colors as hex, for display. The methods are independent
 * of each other; the short overloads only delegate to their fuller forms with default arguments.
 */
package neo.util;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

public class StringUtil {

    /**
     * Read once from the line.separator system property when the class loads; the field is public
     * and not final, so any code can reassign it.
     */
    public static String NEWLINE = System.getProperty("line.separator");

    /**
     * Tests for null or blank (spaces).
     */
    public static boolean isEmpty(final String pStr) {
        return StringUtils.isBlank(pStr);
    }


    /**
     * Parses a string like key=value&dup=true into a map
     */
    public static Map parseStringMap(String pString, String pSeparator, String pEqual) {
        return StringUtil.parseStringMap(pString, pSeparator, pEqual, false, false);
    }

    public static Map parseStringMap(String str, String sep, String equal, boolean keyToInteger, boolean valueToInteger) {
        // Null or empty input yields null, not an empty map.
        if (str == null || str.length() == 0) {
            return null;
        }
        Map map = new HashMap();
        // StringTokenizer treats each character of sep as a delimiter and skips empty tokens, so
        // "a=1&&b" yields a mapped to "1" and b mapped to "".
        StringTokenizer st = new StringTokenizer(str, sep);
        while (st.hasMoreTokens()) {
            String element = st.nextToken();
            int pos = element.indexOf(equal);
            // A token without the separator is a key with an empty value.
            String key = pos < 0 ? element : element.substring(0, pos);
            // The value starts one character after the first match, so "k=a=b" gives k mapped to
            // "a=b".
            String value = pos < 0 ? "" : element.substring(pos + 1);
            try {
                Object k = keyToInteger ? Integer.valueOf(key) : key;
                Object v = valueToInteger ? Integer.valueOf(value) : value;
                map.put(k, v);
            } catch (NumberFormatException nfe) {
                // If either conversion fails, the pair is stored as two strings, so with
                // keyToInteger the input "1=x&a=y" gives the Integer key 1 and the String key "a".
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Checks for true, yes, on, active or 1 (ignoring case).
     * Blank strings result in the default value, any other string in false.
     */
    public static boolean getBoolean(final String pStr, final boolean pDefaultValue) {
        if (StringUtils.isBlank(pStr)) {
            return pDefaultValue;
        }
        if (pStr.matches("(?i)(true|yes|on|active|1)")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean getBoolean(final String s) {
        return getBoolean(s, false);
    }


    /**
     * Method returns string with same context as s, but ENTITY safe.
     * That means '&anyvalidentity;' will never occur...
     */
    public static final String escapeHtmlLight(String s) {
        StringBuilder sb = new StringBuilder();
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            // Each special character is replaced on its own, so an existing entity is escaped
            // again and "&lt;" becomes "&amp;lt;".
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }


    /**
     * DecimalFormat is not thread-safe, so formatDuration is synchronized to serialize use of this
     * shared instance.
     */
    static final NumberFormat leadingZero = new DecimalFormat("00");

    public static synchronized String formatDuration(long time) {
        StringBuilder s = new StringBuilder();
        // Builds the text from the seconds leftward and stops at the first unit that reaches zero:
        // 3723000 ms gives "03", then "02:03", then "01:02:03", and 90061000 ms gives
        // "1d01:01:01".
        time /= 1000; // to seconds

        s.insert(0, leadingZero.format(time % 60));
        time /= 60; // to minutes

        if (time <= 0)
            return s.toString();

        s.insert(0, ":");
        s.insert(0, leadingZero.format(time % 60));
        time /= 60; // to hours

        if (time <= 0)
            return s.toString();

        s.insert(0, ":");
        s.insert(0, leadingZero.format(time % 24));
        time /= 24; // to days

        if (time <= 0)
            return s.toString();

        s.insert(0, "d");
        s.insert(0, time);
        return s.toString();
    }


    public static String getStringValue(Object pValue) {
        if (pValue == null) {
            return "";
        }

        String stringValue;
        if (pValue instanceof java.awt.Color) {
            // The alpha byte is masked off and six lowercase hex digits are written, so pure red
            // gives "#ff0000".
            stringValue = String.format("#%06x", ((Color) pValue).getRGB() & 0xFFFFFF);
        } else {
            stringValue = pValue.toString();
        }
        return stringValue;
    }
}
