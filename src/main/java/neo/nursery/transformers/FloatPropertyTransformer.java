package neo.nursery.transformers;

/**
 * Transforms values to Floats.
 */
public class FloatPropertyTransformer extends PrimitiveTypePropertyTransformer {
    public FloatPropertyTransformer() {
        super(float.class);
    }

    @Override
    protected Object transform(String pValue) {
        // The text is trimmed first, so " 1.5 " gives 1.5; text that is not a number throws
        // NumberFormatException.
        return new Float(pValue.trim());
    }
}
