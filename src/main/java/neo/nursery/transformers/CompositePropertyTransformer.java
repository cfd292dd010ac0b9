package neo.nursery.transformers;

import java.util.Map;
import java.util.StringTokenizer;

import neo.nursery.BusException;
import neo.nursery.PropertyTransformer;

import org.apache.log4j.Logger;

/**
 * This is a abstract utility class for property transformers dealing with composite objects, like arrays, collections
 * and maps.
 *
 * This class assumes that the components are comma separated in a string.
 *
 * @param <V> The type that will be instantiated
 */
public abstract class CompositePropertyTransformer<V> implements PropertyTransformer {
    /**
     * Uses getClass(), so messages are logged under the concrete subclass's name.
     */
    protected final Logger mLogger = Logger.getLogger(getClass());
    private Map<Class, PropertyTransformer> mTransformers;
    private PropertyTransformer mFallbackTransformer;

    /**
     * Creates a new CompositePropertyTransformer.
     *
     * @param pTransformers        A map where the key is the component class in the collection, and the values are
     *                             {@link PropertyTransformer}s that knows how to create that class.
     * @param pFallbackTransformer A {@link PropertyTransformer} that will be used if there is no transformer in the map.
     */
    public CompositePropertyTransformer(Map<Class, PropertyTransformer> pTransformers,
                                        PropertyTransformer pFallbackTransformer) {
        // The map is kept as passed, not copied. Later changes to it are seen by
        // getTransformerFor.
        mTransformers = pTransformers;
        mFallbackTransformer = pFallbackTransformer;
    }

    /**
     * {@inheritDoc}
     *
     * @param pValue If the component type is a composite type, the components should be comma separated.
     */
    public final Object transform(PropertyDescriptor pDescriptor, String pValue) throws BusException {
        // A new prototype is made on every call, so separate properties never share one instance.
        V value = createPrototype();
        // Empty tokens are skipped and tokens are not trimmed. "" gives an empty instance, and "a,
        // b" yields "a" and " b".
        StringTokenizer values = new StringTokenizer(pValue, ",", false);
        while (values.hasMoreTokens()) {
            transformToken(value, values.nextToken(), pDescriptor);
        }
        return value;
    }

    /**
     * Returns the {@link PropertyTransformer} for a given class.
     *
     * @param pClass The class to get a transformer for.
     * @return The {@link PropertyTransformer}.
     */
    protected PropertyTransformer getTransformerFor(Class<?> pClass) {
        // Only an exact class match counts; superclasses are not searched. If there is no entry
        // and the fallback is null, the result is null.
        PropertyTransformer transformer = mTransformers.get(pClass);
        if (transformer == null) {
            transformer = mFallbackTransformer;
        }
        return transformer;
    }

    /**
     * Creates the prototype object that will be added to.
     *
     * @return The prototype object.
     * @throws BusException In case something goes wrong.
     */
    protected abstract V createPrototype() throws BusException;

    /**
     * Handles a specific token. This is typically a piece of a comma separated string.
     *
     * @param pValue       The prototype instance, already created via {@link #createPrototype()}.
     * @param pToken       The token to be transformed.
     * @param pDescriptor  The descriptor for the current property. If the current property is a composite property
     *                     (like an array or a map), this will contain a pointer to the components of the property.
     * @throws BusException In case something goes wrong.
     */
    protected abstract void transformToken(V pValue, String pToken, PropertyDescriptor pDescriptor) throws BusException;
}
