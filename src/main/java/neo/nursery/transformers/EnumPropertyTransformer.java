package neo.nursery.transformers;

import java.lang.reflect.Array;
import java.util.StringTokenizer;

import neo.nursery.BusException;
import neo.nursery.PropertyTransformer;

/**
 * Transforms values to enum constants. For array properties, a separator (",") is assumed to be used between
 * enumeration constants.
 */
public class EnumPropertyTransformer implements PropertyTransformer {

        /**
         * {@inheritDoc}
         */
        public Object transform(PropertyDescriptor pDescriptor, String pValue) throws IllegalArgumentException,
                BusException {

            // Split on commas with empty tokens dropped. Tokens are not trimmed, so "A, B" fails
            // on " B".
            if (pDescriptor.isArrayProperty()) {
                StringTokenizer values = new StringTokenizer(pValue, ",", false);
                int size = values.countTokens();
                // The array component type is the descriptor's enum type, so every element must be
                // a constant of that enum.
                Object array = createArray(pDescriptor.getEnumType(), size);
                for (int i = 0; i < size; i++) {
                    Object value = transform(values.nextToken(), pDescriptor.getEnumType());
                    Array.set(array, i, value);
                }
                return array;
            } else {
                return transform(pValue, pDescriptor.getEnumType());
            }
        }

        /**
         * Creates a new array.
         *
         * @param pComponentType The component type of the array.
         * @param pLength        The length.
         * @return A newly created array.
         */
        private Object createArray(Class pComponentType, int pLength) {
            return Array.newInstance(pComponentType, pLength);
        }

        /**
         * Transforms a single string to a constant of the given enum type.
         *
         * @param pValue    The value to transform.
         * @param pEnumType The enum type that should be returned.
         * @return A converted representation of the value.
         * @throws IllegalArgumentException If the value cannot be transformed.
         */
        @SuppressWarnings("unchecked")
        private Object transform(String pValue, Class pEnumType) {
            // Case-sensitive exact match on the constant name. Unknown names throw
            // IllegalArgumentException, and there is no static-field fallback here.
            return Enum.valueOf(pEnumType, pValue);
        }

    }
