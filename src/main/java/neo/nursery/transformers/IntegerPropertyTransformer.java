package neo.nursery.transformers;

/**
 * Transforms values to Integers.
 */
public class IntegerPropertyTransformer extends PrimitiveTypePropertyTransformer {
    public IntegerPropertyTransformer() {
        super(int.class);
    }

    @Override
    protected Object transform(String pValue) {
        // The text is trimmed first, so " 42 " gives 42; "4.2" or a value outside the int range
        // throws NumberFormatException.
        return Integer.parseInt(pValue.trim());
    }
}
