package neo.nursery.transformers;

import java.util.Map;

import neo.nursery.BusException;
import neo.nursery.PropertyTransformer;

import org.apache.commons.lang.Validate;

/**
 * Converts a comma separated array of key/value pairs to Maps.
 */
public class MapPropertyTransformer extends CompositePropertyTransformer<Map> {
    private Class mTheClass;

    /**
     * Construct a new MapPropertyTransformer.
     *
     * @param pTheMapClass The target map class. Must be assignable from {@link Map}.
     * @param pTransformers        A map where the key is the component class in the collection, and the values are {@link
     *                             PropertyTransformer}s that knows how to create that class. Note that for maps, both key and
     *                             value types in the generic type must be supported.
     * @param pFallbackTransformer A {@link PropertyTransformer} that will be used if there is no transformer in the map.
     */
    public MapPropertyTransformer(Class pTheMapClass, Map<Class, PropertyTransformer> pTransformers,
                                  PropertyTransformer pFallbackTransformer) {
        super(pTransformers, pFallbackTransformer);
        // A class that does not implement Map is rejected at construction with
        // IllegalArgumentException.
        Validate.isTrue(Map.class.isAssignableFrom(pTheMapClass),
                "" + pTheMapClass + " is not assignable from " + Map.class);
        mTheClass = pTheMapClass;
    }


    protected void transformToken(Map pValue, String pToken, PropertyDescriptor pDescriptor)
            throws BusException {
        // Keys use the first generic parameter and values use the second. A raw map looks up
        // Object.class for both, then the fallback.
        PropertyTransformer keyTransformer = getTransformerFor(
                pDescriptor.getGenericParameterTypes().size() == 0 ?
                        Object.class : (Class) pDescriptor.getGenericParameterTypes().get(0));
        PropertyTransformer valueTransformer = getTransformerFor(
                pDescriptor.getGenericParameterTypes().size() == 0 ?
                        Object.class : (Class) pDescriptor.getGenericParameterTypes().get(1));

        // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c".
        int index = pToken.indexOf("=");

        // Rejects tokens with no '=' and tokens with an empty key such as "=x". They are logged
        // and skipped, not thrown. An empty value, as in "a=", is allowed.
        if (index <= 0) {
            mLogger.error("'" + pToken + "' is not a valid token. Tokens should be on the format: 'name=value'");
        } else {

            String key = pToken.substring(0, index);
            String value = pToken.substring(index + 1);

            try {
                // Key and value are transformed with the same descriptor. A repeated key replaces
                // the earlier value, and an IllegalArgumentException drops the pair.
                pValue.put(keyTransformer.transform(pDescriptor, key), valueTransformer.transform(pDescriptor, value));
            } catch (IllegalArgumentException e) {
                mLogger.warn("Adding value '" + value + "' for property '" + pDescriptor.getName() + "' to '" +
                        pDescriptor.getComponentName() + " failed'. Value will be ignored.", e);
            }
        }
    }

    @Override
    protected Map createPrototype() throws BusException {
        try {
            // Needs a concrete class with an accessible no-argument constructor. Interfaces such
            // as Map fail here with BusException.
            return (Map) mTheClass.newInstance();
        } catch (Exception e) {
            throw new BusException("Could not create an instance of '" + mTheClass.getName() + "'", e);
        }
    }
}
