package neo.nursery.transformers;

/**
 * Transforms values to Booleans. The check is case insensitive and ignores surrounding whitespace: the values
 * 'true', 'yes', 'on', 'active' and '1' return true, a leading '!' negates the result, and anything else returns
 * false.
 */
public class BooleanPropertyTransformer extends PrimitiveTypePropertyTransformer {
    public BooleanPropertyTransformer() {
        super(boolean.class);
    }

    @Override
    protected Object transform(String pValue) {
        return transformImpl(pValue);
    }

    private boolean transformImpl(String pValue) {
        String value = pValue.trim().toLowerCase();
        // Negation recurses and trims at each level. So "!no" is true, "!!yes" is true, and "! on"
        // is false.
        if (value.startsWith("!")) {
            return !transformImpl(value.substring(1));
        }
        // matches needs the whole string to fit, so "yesno" is false.
        return value.matches("true|yes|on|active|1");
    }
}
