/*
 * Turns a property's string value into a java.net.URL after trimming whitespace; a malformed value
 * becomes an IllegalArgumentException carrying the untrimmed text.
 */
package neo.nursery.transformers;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Creates URL objects for the property value.
 */
public class URLPropertyTransformer extends AbstractPropertyTransformer {
    protected Object transform(String pValue) {
        try {
            return new URL(pValue.trim());
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("'" + pValue + "' is not a valid URL", e);
        }
    }
}
