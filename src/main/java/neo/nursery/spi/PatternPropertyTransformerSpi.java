/*
 * Service provider that hands out PatternPropertyTransformer for java.util.regex.Pattern
 * properties. Unlike the other providers in this package, this class is public.
 */
package neo.nursery.spi;

import com.drasatia.nursery.spi.PropertyTransformerSpi;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import neo.nursery.PropertyTransformer;
import neo.nursery.transformers.PatternPropertyTransformer;

/**
 * Creates new {@link PatternPropertyTransformer}s.
 */
public class PatternPropertyTransformerSpi implements PropertyTransformerSpi {

    public List<? extends Class> getPropertyTypes() {
        return Collections.singletonList(Pattern.class);
    }

    /**
     * Each call returns a new transformer.
     */
    public PropertyTransformer newInstance() {
        return new PatternPropertyTransformer();
    }
}
