/*
 * Service provider that hands out BooleanPropertyTransformer; the wrapper class and the primitive
 * class are both listed so either declaration of a property is covered.
 */
package neo.nursery.spi;

import com.drasatia.nursery.spi.PropertyTransformerSpi;

import java.util.Arrays;
import java.util.List;

import neo.nursery.PropertyTransformer;
import neo.nursery.transformers.BooleanPropertyTransformer;

/**
 * Creates new {@link BooleanPropertyTransformer}.
 */
class BooleanPropertyTransformerSpi implements PropertyTransformerSpi {

    public List<? extends Class> getPropertyTypes() {
        return Arrays.asList(Boolean.class, boolean.class);
    }

    /**
     * Each call returns a new transformer.
     */
    public PropertyTransformer newInstance() {
        return new BooleanPropertyTransformer();
    }
}
