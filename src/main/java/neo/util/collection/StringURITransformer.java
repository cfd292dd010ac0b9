/*
 * Converts between strings and URIs. Blank text gives null and other text goes to URI.create,
 * which throws IllegalArgumentException on bad syntax. A null URI gives null.
 */
package neo.util.collection;

import java.net.URI;

import org.apache.commons.lang.StringUtils;

public class StringURITransformer extends TwoWayTransformer<String, URI> {

    public StringURITransformer() {
        super(String.class, URI.class);
    }

    @Override
    protected URI fromAtoB(String pString) {
        if (!StringUtils.isBlank(pString)) {
            return URI.create(pString);
        }
        else {
            return null;
        }
    }

    @Override
    protected String fromBtoA(URI pURI) {
        if (pURI != null) {
            return pURI.toString();
        }
        else {
            return null;
        }
    }

}
