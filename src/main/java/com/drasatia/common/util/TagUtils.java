package com.drasatia.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagUtils {
    
    /**
     * A run of consecutive invalid characters is one match, so labelToTerm replaces it with a
     * single underscore: "a b  c" becomes "a_b_c". javaLetterOrDigit also accepts non-ASCII
     * letters such as "é".
     */
    private static final Pattern sInvalidTermCharacterPattern = Pattern.compile("[^\\p{javaLetterOrDigit}_\\-\\.]+");
    /**
     * The scheme runs to the first colon, except that a leading "tag:" stays part of it.
     * "tag:topics:sport" gives scheme "tag:topics" and term "sport"; "a:b:c" gives "a" and "b:c";
     * "sport" gives scheme "sport" and a null term.
     */
    private static final Pattern sIdentifierPattern = Pattern.compile("(?<scheme>(tag:)?[^:]*)(:(?<term>.*))?"); 
    
    private TagUtils() { }


    /**
     * Checks if the supplied tag term string is valid. The term must consist only of the following characters:
     * <ul>
     * <li>Alphanumeric characters</li>
     * <li>Numeric characters</li>
     * <li>Underscore (_)</li>
     * <li>Hyphen (-)</li>
     * <li>Period (.)</li>
     * </ul>
     * 
     * @param pTerm the {@link String} containing the term.
     * 
     * @return <code>true</code> if the supplied term is valid.
     */
    public static boolean isValidTerm(String pTerm) {
        // Any single invalid character makes the term invalid; an empty term is valid.
        return !sInvalidTermCharacterPattern.matcher(pTerm).find();
    }


    /**
     * Derives a valid tern from the supplied label. Invalid characters are replaced with an underscore.
     * 
     * @param pLabel the label to be converted.
     * 
     * @return the converted {@link String}.
     */
    public static String labelToTerm(String pLabel) {
        return sInvalidTermCharacterPattern.matcher(pLabel).replaceAll("_");
    }
    
    
    /**
     * Splits a tag identifier into scheme name and term sub-strings. Both strings (the <em>scheme</em> and the
     * <em>term</em>) are returned in a <code>String[]</code>.
     * 
     * @param pTagIdentifier the identifier to split.
     * 
     * @return the scheme name in <code>String[0]</code> and the term in <code>String[1]</code>.
     */
    public static String[] splitTagIdentifier(String pTagIdentifier) {
    	Matcher matcher = sIdentifierPattern.matcher(pTagIdentifier);
    	
    	String[] data = new String[2];
    	// The pattern matches almost any text; only a line terminator after the first colon fails
    	// it, and both entries then stay null.
    	if (matcher.matches()) {
    		data[0] = matcher.group("scheme");
    		data[1] = matcher.group("term");
    		
    	}

    	return data;
    }
}
