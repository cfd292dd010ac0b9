/*
 * Service provider that hands out IntegerPropertyTransformer for Integer and int properties; both
 * the wrapper and the primitive class are listed.
 */
package neo.nursery.spi;

import com.drasatia.nursery.spi.PropertyTransformerSpi;

import java.util.Arrays;
import java.util.List;

import neo.nursery.PropertyTransformer;
import neo.nursery.transformers.IntegerPropertyTransformer;

/**
 * Creates {@link IntegerPropertyTransformer}s.
 */
class IntegerPropertyTransformerSpi implements PropertyTransformerSpi {

    public List<? extends Class> getPropertyTypes() {
        return Arrays.asList(Integer.class, int.class);
    }

    /**
     * Each call returns a new transformer.
     */
    public PropertyTransformer newInstance() {
        return new IntegerPropertyTransformer();
    }
}
