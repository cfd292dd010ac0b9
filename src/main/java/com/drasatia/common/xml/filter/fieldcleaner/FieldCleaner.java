package com.drasatia.common.xml.filter.fieldcleaner;

/**
 * Cleans up `dirty input`. 
 * <p/>
 * Typical field cleaners are Java HTML Tidy integrations
 * and Word Cleaners.
 */
public interface FieldCleaner {
	
	/**
	 * Cleans up the input.
	 * 
	 * @param pInputString The text to clean up
	 * @return The cleaned up string.
	 */
	String clean(String pInputString);

}
