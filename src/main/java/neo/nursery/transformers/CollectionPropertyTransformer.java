package neo.nursery.transformers;

import java.util.Collection;
import java.util.Map;

import neo.nursery.BusException;
import neo.nursery.PropertyTransformer;

import org.apache.commons.lang.Validate;

/**
 * Converts a comma separated array of values to a Collection.
 */
public class CollectionPropertyTransformer extends CompositePropertyTransformer<Collection> {
    private Class mTheClass;

    /**
     * Creates a new CollectionPropertyTransformer.
     *
     * @param pTheCollectionClass The target collection class. Must be assignable from {@link java.util.Collection}.
     * @param pTransformers A map where the key is the component class in the collection, and the values are
     *                      {@link PropertyTransformer}s that knows how to create that class.
     * @param pFallbackTransformer A {@link PropertyTransformer} that will be used if there is no transformer in the map.
     */
    public CollectionPropertyTransformer(Class pTheCollectionClass, Map<Class, PropertyTransformer> pTransformers,
                                         PropertyTransformer pFallbackTransformer) {
        super(pTransformers, pFallbackTransformer);
        // A class that does not implement Collection is rejected at construction with
        // IllegalArgumentException.
        Validate.isTrue(Collection.class.isAssignableFrom(pTheCollectionClass),
                "" + pTheCollectionClass + " is not assignable from " + Collection.class);
        mTheClass = pTheCollectionClass;
    }

    protected void transformToken(Collection pValue, String pToken, PropertyDescriptor pDescriptor)
            throws BusException {
        // The element transformer is chosen from the first generic parameter. Raw collections look
        // up Object.class, then the fallback.
        PropertyTransformer transformer = getTransformerFor(
                pDescriptor.getGenericParameterTypes().size() == 0 ?
                        Object.class : (Class) pDescriptor.getGenericParameterTypes().get(0));
        try {
            // A token that throws IllegalArgumentException is logged and skipped, so the
            // collection can hold fewer elements than tokens. BusException still propagates.
            pValue.add(transformer.transform(pDescriptor, pToken));
        } catch (IllegalArgumentException e) {
            mLogger.warn(
                    "Adding component '" + pToken + "' for property '" + pDescriptor.getName() + "' to '" +
                            pDescriptor.getComponentName() + " failed'. Component will be ignored.", e
            );
        }
    }

    protected Collection createPrototype() throws BusException {
        try {
            // Needs a concrete class with an accessible no-argument constructor. Interfaces such
            // as List fail here with BusException.
            return (Collection) mTheClass.newInstance();
        } catch (Exception e) {
            throw new BusException("Could not create an instance of '" + mTheClass.getName() + "'", e);
        }
    }
}
