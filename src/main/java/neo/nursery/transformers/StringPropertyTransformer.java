package neo.nursery.transformers;

/**
 * Copies the string value as it is to the property.
 */
public class StringPropertyTransformer extends AbstractPropertyTransformer {
    /**
     * Returns the value unchanged: no trimming, and null stays null.
     */
    protected Object transform(String pValue) {
        return pValue;
    }
}
