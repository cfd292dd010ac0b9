/*
 * Service provider that hands out DoublePropertyTransformer for Double and double properties; both
 * the wrapper and the primitive class are listed.
 */
package neo.nursery.spi;

import com.drasatia.nursery.spi.PropertyTransformerSpi;

import java.util.Arrays;
import java.util.List;

import neo.nursery.PropertyTransformer;
import neo.nursery.transformers.DoublePropertyTransformer;

/**
 * Creates new {@link DoublePropertyTransformer}s.
 */
class DoublePropertyTransformerSpi implements PropertyTransformerSpi {

    public List<? extends Class> getPropertyTypes() {
        return Arrays.asList(Double.class, double.class);
    }

    /**
     * Each call returns a new transformer.
     */
    public PropertyTransformer newInstance() {
        return new DoublePropertyTransformer();
    }
}
