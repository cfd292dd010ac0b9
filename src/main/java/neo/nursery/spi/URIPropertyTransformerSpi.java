/*
 * Service provider that hands out URIPropertyTransformer for properties of type java.net.URI,
 * which is the only type it lists.
 */
package neo.nursery.spi;

import com.drasatia.nursery.spi.PropertyTransformerSpi;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import neo.nursery.PropertyTransformer;
import neo.nursery.transformers.URIPropertyTransformer;

/**
 * Creates new {@link URIPropertyTransformer}s.
 */
class URIPropertyTransformerSpi implements PropertyTransformerSpi {

    public List<? extends Class> getPropertyTypes() {
        return Collections.singletonList(URI.class);
    }

    /**
     * Each call returns a new transformer.
     */
    public PropertyTransformer newInstance() {
        return new URIPropertyTransformer();
    }

}
