/*
 * Service provider that hands out LongPropertyTransformer for Long and long properties; both the
 * wrapper and the primitive class are listed.
 */
package neo.nursery.spi;

import com.drasatia.nursery.spi.PropertyTransformerSpi;

import java.util.Arrays;
import java.util.List;

import neo.nursery.PropertyTransformer;
import neo.nursery.transformers.LongPropertyTransformer;

/**
 * Creates new {@link LongPropertyTransformer}s.
 */
class LongPropertyTransformerSpi implements PropertyTransformerSpi {

    public List<? extends Class> getPropertyTypes() {
        return Arrays.asList(Long.class, long.class);
    }

    /**
     * Each call returns a new transformer.
     */
    public PropertyTransformer newInstance() {
        return new LongPropertyTransformer();
    }
}
