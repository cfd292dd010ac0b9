package neo.nursery.transformers;

/**
 * Transforms values to Doubles.
 */
public class DoublePropertyTransformer extends PrimitiveTypePropertyTransformer {
    public DoublePropertyTransformer() {
        super(double.class);
    }

    @Override
    protected Object transform(String pValue) {
        // The text is trimmed first, so " 2.5 " gives 2.5; text that is not a number throws
        // NumberFormatException.
        return new Double(pValue.trim());
    }
}
