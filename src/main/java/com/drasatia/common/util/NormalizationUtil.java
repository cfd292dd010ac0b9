package com.drasatia.common.util;

import java.text.Normalizer;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class NormalizationUtil {

    /* patterns for normalization */
    private static final Pattern sDiacriticalMarksPattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");


    /**
     * No instantiation..
     */
    private NormalizationUtil() {}

    
    /**
     * Removes all combining diacritical marks from the supplied {@link String} and
     * return it.
     * 
     * @param pInputString the string to remove diacritical marks from.
     * 
     * @return the supplied {@link String} without any diacritical marks.
     */
    public static String removeDiacriticalMarks(String pInputString) {
        /* check null or empty */
        if (StringUtils.isEmpty(pInputString)) {
            // Null and empty input are returned as given, so null stays null.
            return pInputString;
        }

        /* use Java built-in utility */
        String normalizedString = Normalizer.normalize(pInputString, Normalizer.Form.NFKD);

        /* remove all remaining diacritical marks */
        return sDiacriticalMarksPattern.matcher(normalizedString).replaceAll("");
    }


    /**
     * Checks if the supplied {@link String}s are equal. The match ignores case and also will disregard diacritical
     * marks.
     * 
     * @param pString1 first string
     * @param pString2 second string
     * 
     * @return <code>true</code> if the strings are equal.
     */
    public static boolean equalsIgnoreDiacriticalMarks(String pString1, String pString2) {
        /* remove diacritical marks from both strings */
        String filteredString1 = NormalizationUtil.removeDiacriticalMarks(pString1);
        String filteredString2 = NormalizationUtil.removeDiacriticalMarks(pString2);

        // Nulls pass through unchanged: two nulls compare equal, a null and a non-null do not.
        // Case is compared after mark removal, so "Ä" equals "a".
        return StringUtils.equalsIgnoreCase(filteredString1, filteredString2);
    }

}
