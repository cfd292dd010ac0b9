/*
 * Service provider that hands out StringPropertyTransformer for String properties, which is the
 * only type it lists.
 */
package neo.nursery.spi;

import com.drasatia.nursery.spi.PropertyTransformerSpi;

import java.util.Collections;
import java.util.List;

import neo.nursery.PropertyTransformer;
import neo.nursery.transformers.StringPropertyTransformer;

/**
 * Creates new {@link StringPropertyTransformer}s.
 */
class StringPropertyTransformerSpi implements PropertyTransformerSpi {

    public List<? extends Class> getPropertyTypes() {
        return Collections.singletonList(String.class);
    }

    /**
     * Each call returns a new transformer.
     */
    public PropertyTransformer newInstance() {
        return new StringPropertyTransformer();
    }
}
