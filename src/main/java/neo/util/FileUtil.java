/*
 * Makes a file name portable by cutting it to at most 150 characters and replacing every character
 * other than ASCII letters, digits, underscore and hyphen with an underscore.
 */
package neo.util;

/**
 * Helpers for file names.
 */
@Deprecated
public class FileUtil {
    static final String LEGAL_CHARS =
            /* Lowercase chars */
            "abcdefghijklmnopqrstuvwxyz" //
                    /* Uppercase chars */
                    + "ABCDEFGHIJKLMNOPQRSTUVWXYZ" //
                    + "_-" //
                    /* digits */
                    + "0123456789";

    public static String legalize(String pFilename) {
        // check maxlength
        if (pFilename.length() > 150) {
            pFilename = pFilename.substring(0, 150);
        }
        // check for illegal chars
        char[] array = pFilename.toCharArray();
        for (int i = 0; i < array.length; i++) {
            // For example "a b.txt" becomes "a_b_txt"; the length is kept.
            if (LEGAL_CHARS.indexOf(array[i]) < 0) {
                array[i] = '_';
            }
        }
        return new String(array);
    }
}
