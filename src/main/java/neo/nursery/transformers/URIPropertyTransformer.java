/*
 * Turns a property's string value into a java.net.URI after trimming whitespace; invalid syntax
 * becomes an IllegalArgumentException.
 */
package neo.nursery.transformers;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Creates URI objects for the property value.
 */
public class URIPropertyTransformer extends AbstractPropertyTransformer {
    protected Object transform(String pValue) {
        try {
            return new URI(pValue.trim());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("'" + pValue + "' is not a valid URI", e);
        }
    }
}
