package neo.nursery.transformers;

import java.io.File;

/**
 * This class is used for transforming String values to {@link File} instances. The only thing we do here is calling the
 * {@link File#File(String)} constructor with the string value.
 */
public class FilePropertyTransformer extends AbstractPropertyTransformer {
    @Override
    protected Object transform(String pValue) {
        // Any string is accepted. The path is not checked, and a relative path stays relative.
        return new File(pValue);
    }
}
