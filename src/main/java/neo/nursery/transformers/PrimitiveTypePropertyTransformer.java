package neo.nursery.transformers;

import org.apache.commons.lang.ClassUtils;

/**
 * Abstract base class providing handling of primitive property types. It automatically converts primitive property types into
 * their object wrappers when converting string values onto existing properties.
 */
public abstract class PrimitiveTypePropertyTransformer extends AbstractPropertyTransformer {
    private Class mPrimitiveType;

    /**
     * Create an instance of this class for a specific primitive property type.
     *
     * @param pPrimitiveType
     * class object denoting the primitive property type (i.e. {@code int.class}).
     */
    public PrimitiveTypePropertyTransformer(Class pPrimitiveType) {
        mPrimitiveType = pPrimitiveType;
    }

    /**
     * Every primitive component type is replaced by the configured primitive type. An int
     * transformer asked for any primitive array creates an int array. Non-primitive component
     * types pass through unchanged.
     */
    protected Object createArray(Class pComponentType, int pLength) {
        return super.createArray(pComponentType.isPrimitive() ? mPrimitiveType : pComponentType, pLength);
    }

    @SuppressWarnings({"unchecked"})
    protected Object readStaticField(String pValue, Class pPropertyType) throws IllegalAccessException {
        // Static fields are looked up on the wrapper class. For int.class the lookup goes to
        // Integer.class, so names like MAX_VALUE resolve.
        return super.readStaticField(pValue, ClassUtils.primitiveToWrapper(pPropertyType));
    }
}
