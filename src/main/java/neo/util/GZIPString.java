package neo.util;

import java.io.Serializable;
import java.util.zip.DataFormatException;

/**
 * Holds a string, storing it compressed when it is longer than a threshold
 * (512 characters by default).
 * 
 * <p>Use {@link #toString()} and {@link #backToString(GZIPString)} for converting
 * the Object back to its string.
 */
public class GZIPString implements Serializable {
    private String decompressed;
    byte[] compressed;
    
    public GZIPString(String s) {
    	this(s, 512);
    }
    
    /**
     * Only strings longer than the threshold are compressed; null and shorter strings are kept as
     * they are. With the default, 513 characters are compressed and exactly 512 are not.
     */
    public GZIPString(String s, int threshold) {
        if(s != null && s.length() > threshold) {
            // if longer than the threshold, compress instead for saving space
            compressed = ZipUtil.compress(s);
        } else {
            decompressed = s;
        }
    }
    
    /**
     * Returns the stored string, decompressing it if needed. Returns an empty
     * string if the compressed data can't be decompressed.
     */
    @Override
    public String toString() {
        try {
            // Exactly one field is set, so compressed data wins when present. A null input leaves
            // both fields null, which yields null here.
            return compressed != null ? ZipUtil.decompress(compressed) : decompressed;
        } catch(DataFormatException e) {
            return "";
        }
    }

    /**
     * Returns decompressed String or null.
     * @param gs {@link GZIPString} instance, possibly null.
     * @return String, null if gs is null.
     */
    public static String backToString(GZIPString gs) {
        // A null holder gives null rather than an empty string.
        if (gs == null)
            return null;
        return gs.toString();
    }
}
