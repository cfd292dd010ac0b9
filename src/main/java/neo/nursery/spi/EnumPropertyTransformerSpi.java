/*
 * Service provider for enum properties. Only Enum.class is listed, because EnumPropertyTransformer
 * reads the concrete enum type from the PropertyDescriptor.
 */
package neo.nursery.spi;

import com.drasatia.nursery.spi.PropertyTransformerSpi;

import java.util.Collections;
import java.util.List;

import neo.nursery.PropertyTransformer;
import neo.nursery.transformers.EnumPropertyTransformer;

/**
 * Creates {@link EnumPropertyTransformer}s.
 */
class EnumPropertyTransformerSpi implements PropertyTransformerSpi {

    public List<? extends Class> getPropertyTypes() {
        return Collections.singletonList(Enum.class);
    }

    /**
     * Each call returns a new transformer.
     */
    public PropertyTransformer newInstance() {
        return new EnumPropertyTransformer();
    }
}
