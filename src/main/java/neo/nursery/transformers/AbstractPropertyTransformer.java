package neo.nursery.transformers;

import java.lang.reflect.Array;
import java.util.StringTokenizer;

import neo.nursery.BusException;
import neo.nursery.PropertyTransformer;

import org.apache.commons.lang.reflect.FieldUtils;

/**
 * Base for single-value transformers. It adds comma-separated array handling and a fallback to
 * named static fields.
 */
public abstract class AbstractPropertyTransformer implements PropertyTransformer {
    /**
     * {@inheritDoc}
     */
    public Object transform(PropertyDescriptor pDescriptor, String pValue) throws IllegalArgumentException,
            BusException {
        if (pDescriptor.isArrayProperty()) {
            // Empty tokens are dropped, so "a,,b" gives a two-element array. Tokens are not
            // trimmed here.
            StringTokenizer values = new StringTokenizer(pValue, ",", false);
            // The tokens are counted before any are read, so the array length equals the number of
            // tokens.
            int size = values.countTokens();
            Object array = createArray(pDescriptor.getPropertyType(), size);
            for (int i = 0; i < size; i++) {
                Object value = transformWithFallbackToStaticFieldIfTransformationFails(values.nextToken(),
                        pDescriptor.getPropertyType());
                Array.set(array, i, value);
            }
            return array;
        } else {
            return transformWithFallbackToStaticFieldIfTransformationFails(pValue, pDescriptor.getPropertyType());
        }
    }

    /**
     * If transform fails, the text is read as the name of a static field on the property type. For
     * example, "MAX_VALUE" for Integer yields Integer.MAX_VALUE.
     */
    protected Object transformWithFallbackToStaticFieldIfTransformationFails(String pValue, Class pPropertyType)
            throws IllegalArgumentException, BusException  {
        try {
            return transform(pValue);
        } catch (Exception e) {
            try {
                return readStaticField(pValue, pPropertyType);
            } catch (IllegalAccessException iae) {
                // If the field cannot be read, the original transformation exception is rethrown
                // rather than the lookup's.
                throw e;
            } catch (IllegalArgumentException iae) {
                throw e;
            }
        }
    }

    protected Object readStaticField(String pValue, Class pPropertyType) throws IllegalAccessException {
        return FieldUtils.readStaticField(pPropertyType, pValue);
    }

    /**
     * Creates a new array.
     *
     * @param pComponentType The component type of the array.
     * @param pLength        The length.
     * @return A newly created array.
     */
    protected Object createArray(Class pComponentType, int pLength) {
        return Array.newInstance(pComponentType, pLength);
    }

    /**
     * This transforms from a single string. Sub classes implement this.
     *
     * @param pValue The value to transform.
     * @return A converted representation of the value.
     * @throws IllegalArgumentException If the value cannot be transformed.
     * @throws BusException             If something goes wrong while creating the bean.
     */
    protected abstract Object transform(String pValue) throws IllegalArgumentException, BusException;
}
