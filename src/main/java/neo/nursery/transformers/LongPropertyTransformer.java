package neo.nursery.transformers;

/**
 * Transforms values to Longs.
 */
public class LongPropertyTransformer extends PrimitiveTypePropertyTransformer {
    public LongPropertyTransformer() {
        super(long.class);
    }

    @Override
    protected Object transform(String pValue) {
        // The text is trimmed first, so " 42 " gives 42L; decimals or values outside the long
        // range throw NumberFormatException.
        return Long.parseLong(pValue.trim());
    }
}
