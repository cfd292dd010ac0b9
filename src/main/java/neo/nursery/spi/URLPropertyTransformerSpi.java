/*
 * Service provider that hands out URLPropertyTransformer for properties of type java.net.URL,
 * which is the only type it lists.
 */
package neo.nursery.spi;

import com.drasatia.nursery.spi.PropertyTransformerSpi;

import java.net.URL;
import java.util.Collections;
import java.util.List;

import neo.nursery.PropertyTransformer;
import neo.nursery.transformers.URLPropertyTransformer;

/**
 * Creates new {@link URLPropertyTransformer}s.
 */
class URLPropertyTransformerSpi implements PropertyTransformerSpi {

    public List<? extends Class> getPropertyTypes() {
        return Collections.singletonList(URL.class);
    }

    /**
     * Each call returns a new transformer.
     */
    public PropertyTransformer newInstance() {
        return new URLPropertyTransformer();
    }
}
