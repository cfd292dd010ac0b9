/*
 * Service provider that hands out FilePropertyTransformer for properties of type java.io.File,
 * which is the only type it lists.
 */
package neo.nursery.spi;

import com.drasatia.nursery.spi.PropertyTransformerSpi;

import java.io.File;
import java.util.Collections;
import java.util.List;

import neo.nursery.PropertyTransformer;
import neo.nursery.transformers.FilePropertyTransformer;

/**
 * Creates {@link FilePropertyTransformer}s.
 */
class FilePropertyTransformerSpi implements PropertyTransformerSpi {

    public List<? extends Class> getPropertyTypes() {
        return Collections.singletonList(File.class);
    }

    /**
     * Each call returns a new transformer.
     */
    public PropertyTransformer newInstance() {
        return new FilePropertyTransformer();
    }

}
