/*
 * Service provider that hands out FloatPropertyTransformer for Float and float properties; both
 * the wrapper and the primitive class are listed.
 */
package neo.nursery.spi;

import com.drasatia.nursery.spi.PropertyTransformerSpi;

import java.util.Arrays;
import java.util.List;

import neo.nursery.PropertyTransformer;
import neo.nursery.transformers.FloatPropertyTransformer;

/**
 * Creates {@link FloatPropertyTransformer}s.
 */
class FloatPropertyTransformerSpi implements PropertyTransformerSpi {

    public List<? extends Class> getPropertyTypes() {
        return Arrays.asList(Float.class, float.class);
    }

    /**
     * Each call returns a new transformer.
     */
    public PropertyTransformer newInstance() {
        return new FloatPropertyTransformer();
    }
}
