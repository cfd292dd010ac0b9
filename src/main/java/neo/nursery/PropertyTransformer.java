package neo.nursery;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Implementors know how to parse a String to an Object representation, based on a PropertyDescriptor.
 * 
 * <p>This does form a (small) part of conversion back-and-forth between low-level data (Strings) and
 * their higher-level counterparts (Objects, more specifically one of the Java primitive-wrappers,
 * more accurately one of {java.lang.String, java.lang.Integer, java.lang.Double, java.lang.Float,
 * java.lang.Short, java.lang.Boolean, java.lang.Enum}.)</p>
 * 
 * <p>Implementors should be careful about how exceptions in the transformation process are handled. 
 * For example, when transforming a value, Strings that cannot be parsed to the target types should
 * generate Exceptions, which should be thrown from methods like {@link #transform(PropertyDescriptor, String)}.
 * However, if the value is part of a
 * collection that is part of a larger transformation, then the {@link java.lang.Exception}s should be 
 * tidied up into the correct format (e.g. {@link BusException}).</p>
 *
 *
 */
public interface PropertyTransformer {

    /**
     * Use the data in the PD pPropertyDesc, and deal with the String pValueToTransform - return an
     * {@link Object} representation of pValueToTransform, based on the data in pPropertyDesc
     * @param pPropertyDesc PropertyDescriptor which describes the property represented by pValueToTransform
     * @param pValueToTransform The String representation of the property indicated by pPropertyDesc
     * @return An Object representation of pValueToTransform
     * @throws IllegalArgumentException When there is a problem in parsing pValueToTransform
     * @throws BusException When there is a problem in transforming pValueToTransform
     */
    Object transform( PropertyDescriptor pPropertyDesc, String pValueToTransform ) throws IllegalArgumentException, BusException;

    /**
     * Represents a parsed property.
     */
    public class PropertyDescriptor {

        private String mComponentName;
        /**
         * Holds information about nonsimple properties (e.g. arrays, class or enum) of Java beans.
         * In particular, we need to know what are the {@link #mPropertyType} values here.
         */
        private Class<?> mPropertyType;
        /**
         * Indicates whether this property is an array
         */
        private boolean mArrayProperty;
        /**
         * Holds information about generic type parameters
         */
        private List<Class<?>> mGenericTypes;
        /**
         * The name of the property this PropertyDescriptor refers to
         */
        private String mName;
        /**
         * If mPropertyType = Enum.class, then this variable holds the delegate Enum class that
         * actual contains the Enum constants list.
         */
        private Class<?> mEnumType;

        PropertyDescriptor(java.beans.PropertyDescriptor pPropertyDescriptor, String pComponentName, Class pClass){
            // The generic type and declaring class come from the setter's single parameter. A
            // property without a setter passes null for both, so no generic types are resolved.
            this(pPropertyDescriptor.getPropertyType(), pComponentName, pPropertyDescriptor.getName(), pPropertyDescriptor.getWriteMethod() == null ? null : pPropertyDescriptor.getWriteMethod().getGenericParameterTypes()[0], pClass, pPropertyDescriptor.getWriteMethod() == null ? null : pPropertyDescriptor.getWriteMethod().getDeclaringClass());
        }

        PropertyDescriptor(java.beans.PropertyDescriptor pPropertyDescriptor, String pComponentName, Class pClass, Type pGenericType, Class pDeclaringClass){
            this(pPropertyDescriptor.getPropertyType(), pComponentName, pPropertyDescriptor.getName(), pGenericType, pClass, pDeclaringClass);
        }

        PropertyDescriptor(Class pPropertyType, String pComponentName, String pPropertyName, Type pGenericType, Class pClass, Class pDeclaringClass){
            // For an array the component type is stored and the flag remembers the array. For
            // example, String[] gives String.class with mArrayProperty true.
            this.mArrayProperty = pPropertyType.isArray();
            if (mArrayProperty) {
                pPropertyType = pPropertyType.getComponentType();
            }
            if (pPropertyType.isEnum()) {
                // All enum properties share Enum.class as their property type, with the concrete
                // class in mEnumType. mEnumType stays null for non-enums. For example, Color[]
                // gives Enum.class, Color, and array true.
                this.mPropertyType = Enum.class;
                this.mEnumType = pPropertyType;
            } else {
                this.mPropertyType = pPropertyType;
            }
            this.mComponentName = pComponentName;
            this.mName = pPropertyName;

            // This list may stay empty, e.g. for raw or non-generic parameter types.
            this.mGenericTypes = new ArrayList<Class<?>>();
            this.resolveGenericTypes(pClass, pDeclaringClass, pGenericType);
        }

        /**
         * Anything that is not a plain Class, such as a wildcard, type variable or nested
         * parameterized type, collapses to Object.class. For example, List<? extends Number>
         * yields Object.
         */
        private Class getClass(Type pType){
            if (pType instanceof Class) {
                return (Class) pType;
            } else {
                return Object.class;
            }
        }

        private void resolveGenericTypes(Class pClass, Class pDeclaringClass, Type pGenericType){
            // This handles a directly parameterized setter parameter. For example,
            // Map<String,Integer> adds String and Integer in order.
            if (pGenericType instanceof ParameterizedType) {
                ParameterizedType parameterizedType = (ParameterizedType) pGenericType;

                for (Type theType : parameterizedType.getActualTypeArguments()) {
                    mGenericTypes.add(getClass(theType));
                }
            } else if (pGenericType instanceof TypeVariable) {
                TypeVariable<Class<?>> typeVariable = (TypeVariable<Class<?>>) pGenericType;
                // The setter parameter is a type variable of a superclass. Walk up until clazz is
                // the direct subclass of pDeclaringClass, whose generic superclass holds the
                // binding. A type variable of pClass itself has no binding and records nothing.
                if (pClass != null && pClass.getGenericSuperclass() instanceof ParameterizedType && !pClass.equals(pDeclaringClass)) {
                    Class clazz = pClass;
                    Class parent = pClass.getSuperclass();
                    while (!parent.equals(pDeclaringClass)) {
                        clazz = parent;
                        parent = parent.getSuperclass();
                    }
                    // These are the type parameters of the declaring class in declaration order.
                    // Matching by name gives the index of the actual type argument.
                    TypeVariable<Class<?>>[] classTypes = ((Class) (((ParameterizedType) clazz.getGenericSuperclass())).getRawType()).getTypeParameters();
                    int i = 0;
                    for (TypeVariable<Class<?>> classType: classTypes) {
                        if (typeVariable.getName().equals(classType.getName())) {
                            // For example, with class Foo extends Base<Integer> and Base declaring
                            // setValue(T), T matches index 0 and Integer.class is added.
                            Type type = ((ParameterizedType) clazz.getGenericSuperclass()).getActualTypeArguments()[i];
                            if (type instanceof ParameterizedType) {
                                for (Type t: ((ParameterizedType) type).getActualTypeArguments()) {
                                    // A nested argument such as Base<List<String>> contributes its
                                    // own arguments, String, instead of List.
                                    if (t instanceof Class) {
                                        mGenericTypes.add((Class) t);
                                    } else {
                                        resolveGenericTypes( pClass, clazz, t );
                                    }
                                }
                            } else {
                                mGenericTypes.add(getClass(type));
                            }
                        }
                        // index of the type argument matching the current type parameter
                        i++;
                    }
                }
            }
        }

        public String getName() { return mName; }
        public String getComponentName() { return mComponentName; }
        public Class<?> getPropertyType() { return mPropertyType; }
        public Class<?> getEnumType() { return mEnumType; }
        public boolean isArrayProperty() { return mArrayProperty; }

        public List<Class<?>> getGenericParameterTypes() { return mGenericTypes; }

        public boolean isAssignableFrom(Object pParameter) {
            // For arrays the component type of the value is compared. pParameter must be non-null.
            // A primitive property type never matches a wrapper, e.g.
            // int.class.isAssignableFrom(Integer.class) is false.
            return getPropertyType().isAssignableFrom(isArrayProperty() ? pParameter.getClass().getComponentType() : pParameter.getClass());
        }
    }
}
