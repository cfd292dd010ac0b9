/*
 * Builds named components on demand, configures them from layered properties and keeps the
 * singletons for each bus. A lookup first checks the cache of finished singletons; otherwise
 * createObject reads the component's properties from the configurator, follows $alias, loads
 * $depends. targets, creates $class with the first creation strategy that works, sets bean
 * properties, @Inject fields and dotted map-style keys, calls doStartService, may wrap the result
 * in a dynamic proxy and caches it under the singleton policy. Names under construction are
 * tracked to detect circular lookups and to name half-built objects. Each start is recorded, so
 * destroy can tear down child buses first and then stop services in reverse start order. Buses
 * form a tree: names beginning with "//", and names that have no configuration here, are resolved
 * through the parent, which can also share its class cache.
 */
package neo.nursery;

import com.drasatia.nursery.Inject;
import com.drasatia.nursery.spi.PropertyTransformerSpi;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import neo.nursery.PropertyTransformer.PropertyDescriptor;
import neo.nursery.transformers.CollectionPropertyTransformer;
import neo.nursery.transformers.MapPropertyTransformer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.reflect.FieldUtils;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * Class that does all the work in Nursery; creates, configures and returns components.
 */
class BusImpl implements Bus {

    /**
     * Parent bus used by parentLookup, by the fallback at the end of createObject, by the "//"
     * branch of the configurator wrapper and by forName's cache sharing; the parent is cast to
     * BusImpl in each of those paths.
     */
    private Bus mParent = null;

    /**
     * Finished singleton components by name, written only by storeObject. Components whose $policy
     * is not "singleton" are never stored here, so each lookup of them builds a new instance.
     */
    private final Map<String, Object> mObjects = new HashMap<String, Object>();

    /**
     * Answers the merged properties of a component name; replaced by setBootstrapConfigurator,
     * setConfigurator or setConfiguratorInternal before real use.
     */
    private Configurator mConfigurator = new MultipleConfigurator();

    private static final Category LOGGER = Logger.getLogger(BusImpl.class);
    /**
     * A separate category with a ".lookup" suffix, so lookup tracing can be switched on or off
     * without changing the level of the main logger.
     */
    private static final Category LOOKUPLOGGER = Logger.getLogger(BusImpl.class.getName() + ".lookup");

    /**
     * Collects events about each component (layers merged, aliases, resolved values, invoked
     * methods, exceptions), which writeConfigurationFor later reports.
     */
    private final BusEventAggregator mBusEventAggregator = new BusEventAggregator();

    private ClassLoader mClassLoader;
    /**
     * Class cache for forName, consulted only when a class loader is set and the cache is not
     * disabled by the system property.
     */
    private Map<String, Class> mCachedClasses = new ConcurrentHashMap<String, Class>();

    /**
     * The factory is created in the constructor, but the parser it supplies is fetched lazily on
     * the first expandPropertyValue call and then reused.
     */
    private PropertyValueParserFactory mPvParserFactory = null;
    private PropertyValueParser mPvParser = null;
    /**
     * Used as a set of child buses; the value is always the empty string. The weak keys mean that
     * this map alone does not keep a child bus alive.
     */
    private Map<Bus, String> mChildren = Collections.synchronizedMap(new WeakHashMap<Bus, String>());

    /**
     * Tried in this order by createNewInstance; the first strategy that returns without throwing
     * decides how the component is instantiated.
     */
    private static final List<NewInstanceStrategy> sNewInstanceStrategies = new ArrayList<NewInstanceStrategy>() {{
        add(new PublicConstructorStrategy());
        add(new GetInstanceStrategy());
        add(new PrivateConstructorStrategy());
    }};

    /**
     * Names whose createObject call is in progress. The value starts as the name itself and is
     * replaced by the new instance in constructorCalled, which lets getComponentNameFor name an
     * object before it reaches mObjects.
     */
    private final Map<String, Object> mNamesBeingChecked = new HashMap<String, Object>();


    /**
     * Random per bus instance and returned unchanged by getIdentifier.
     */
    private final UUID mUUID = UUID.randomUUID();
    private String mDisplayName;

    /**
     * Each component and proxy handler in the order doStartService was attempted; destroy drains
     * it from the end.
     */
    private final LinkedList<StartSequenceEntry> mServiceStartSequence = new LinkedList<StartSequenceEntry>();
    /**
     * The shutdown flag is set when destroy begins and the terminated flag when it ends;
     * isTerminating reports the interval between the two.
     */
    private Boolean mIsShutdown = Boolean.FALSE;
    private Boolean mIsTerminated = Boolean.FALSE;

    /**
     * Keys of the form "$proxy.name" carry properties for the proxy's invocation handler rather
     * than for the component itself.
     */
    private static final String PROXY_ATTRIBUTE_PREFIX = "$proxy";
    private static final String PREFIX_SEPARATOR = ".";
    private static final String PROXY_ATTRIBUTE_PREFIX_STRING = PROXY_ATTRIBUTE_PREFIX + PREFIX_SEPARATOR;

    /**
     * Used whenever no transformer is registered for the exact declared property type.
     */
    private final PropertyTransformer mFallbackTransformer;

    /**
     * Keyed by exact class and read with get, so a property declared as ArrayList does not match
     * the List entry and falls back to mFallbackTransformer.
     */
    private final Map<Class, PropertyTransformer> mPropertyTransformers;


    /**
     * Filled once, when the class is initialized, from the service files on the classpath, and
     * shared read-only by every bus.
     */
    private final static Map<Class, PropertyTransformer> sStaticPropertyTransformers;

    static {
        Log4j.initialize();

        final Map<Class, PropertyTransformer> m = new HashMap<Class, PropertyTransformer>();
        loadPropertyTransformersFromClasspath(m);
        // Wrapped as unmodifiable so that no bus can alter the shared map; each bus copies it into
        // its own mPropertyTransformers.
        sStaticPropertyTransformers = Collections.unmodifiableMap(m);
    }

    /**
     * Reads every META-INF/services resource named after PropertyTransformerSpi; each line is used
     * verbatim as a class name. The SPI class is built through its no-argument constructor, even a
     * private one, and yields one transformer that is registered for each type it lists. A line
     * that fails is logged and skipped, but a failure to enumerate or read the resources ends
     * class initialization with an exception.
     */
    private static void loadPropertyTransformersFromClasspath(Map<Class, PropertyTransformer> m) {
        // The context class loader of whichever thread first triggers initialization of this class
        // decides which service files and classes are visible.
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        final String name = "META-INF/services/" + PropertyTransformerSpi.class.getName();

        try {
            final Enumeration<URL> spiResources = loader.getResources(name);

            while (spiResources.hasMoreElements()) {
                final URL resource = spiResources.nextElement();

                LOGGER.info("Loading property transformers from resource " + resource);

                try (final BufferedReader reader = new BufferedReader(new InputStreamReader(resource.openStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Creating PropertyTransformerSpi using class '%s'", line));
                        }

                        try {
                            @SuppressWarnings("unchecked")
                            final Class<PropertyTransformerSpi> spi = (Class<PropertyTransformerSpi>) Class.forName(line, true, loader);
                            final Constructor<PropertyTransformerSpi> constructor = spi.getDeclaredConstructor();
                            constructor.setAccessible(true);
                            final PropertyTransformerSpi instance = constructor.newInstance();
                            // A single transformer instance serves every type this SPI declares.
                            final PropertyTransformer transformer = instance.newInstance();

                            for(final Class<?> clazz: instance.getPropertyTypes()) {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug(String.format("PropertyTransformer of class %s will transform properties of type %s", transformer.getClass(), clazz));
                                }

                                // A later registration for the same type replaces an earlier one,
                                // so among duplicate SPIs the last one read wins.
                                m.put(clazz, transformer);
                            }
                        } catch (Exception e) {
                            LOGGER.error(String.format("Creating PropertyTransformer using spi %s failed", line), e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so the failure is rethrown
            // unchecked and class initialization fails.
            throw new RuntimeException(e);
        }
    }

    /**
     * Read once at class initialization; only the exact value "true" disables the cache.
     */
    private static final boolean FLAG_DISABLE_CLASS_CACHE = "true".equals(System.getProperty("neo.nursery.disableclasscache"));

    // package private
    BusImpl() {
        // The four built-in collection and map transformers are registered first and then putAll
        // copies the SPI transformers over them, so an SPI that registers Collection, List, Set or
        // Map replaces the built-in one. Collection and List produce ArrayList, Set produces
        // HashSet and Map produces HashMap; each is given the SPI transformers and the fallback.
        mPvParserFactory = new PropertyValueParserFactoryImpl();

        mFallbackTransformer = new ComponentPropertyTransformer();
        mPropertyTransformers = new HashMap<>();
        mPropertyTransformers.put(Collection.class, new CollectionPropertyTransformer(ArrayList.class, sStaticPropertyTransformers, mFallbackTransformer));
        mPropertyTransformers.put(List.class, new CollectionPropertyTransformer(ArrayList.class, sStaticPropertyTransformers, mFallbackTransformer));
        mPropertyTransformers.put(Set.class, new CollectionPropertyTransformer(HashSet.class, sStaticPropertyTransformers, mFallbackTransformer));
        mPropertyTransformers.put(Map.class, new MapPropertyTransformer(HashMap.class, sStaticPropertyTransformers, mFallbackTransformer));
        mPropertyTransformers.putAll(sStaticPropertyTransformers);
    }


    /**
     * A null loader makes forName use Class.forName and bypass the class cache.
     */
    void setClassLoader(ClassLoader pClassLoader) {
        mClassLoader = pClassLoader;
    }

    void setParent(Bus pParent) {
        mParent = pParent;
    }

    Bus getParent() {
        return mParent;
    }

    /**
     * Only checks the finished singletons of this bus: a component that is configured but not yet
     * looked up, a non-singleton, or one that lives in a parent all report false.
     */
    public boolean isAvailable(String name) {
        return name != null && (mObjects.containsKey(name));
    }

    /**
     * Returns the cached singleton if present; otherwise createObject builds it, or resolves it
     * through an alias or the parent, or throws. The cache read here is not synchronized, which is
     * why createObject checks the cache again once it holds the lock.
     */
    public Object lookup(String name) throws BusException {

        if (LOOKUPLOGGER.isInfoEnabled()) {
            LOOKUPLOGGER.debug("Looking up '" + name + "'");
        }

        // Only termination blocks lookups, so components can still be looked up while destroy is
        // stopping services.
        assureNotTerminated();

        if (name == null) throw new BusException("name == null");

        Object o = mObjects.get(name);
        if (o == null) {
            o = createObject(name);
        }

        // A null result arises when an alias such as "//x" points to a parent bus that does not
        // exist, because parentLookup returns null in that case.
        if (o != null) {
            return o;
        } else {
            throw new BusException("Attempted to create the instance, but the object was null.");
        }
    }

    /**
     * Converts only BusException into null; the IllegalStateException of a terminated bus and the
     * RuntimeException raised for instantiation errors still propagate.
     */
    public Object lookupSafe(final String name) {
        try {
            return lookup(name);
        } catch (BusException e) {
            LOGGER.debug("A 'safe' lookup of '" + name + "' gave an exception " + e + ".");
            return null;
        }
    }


    /**
     * Resolves a reference relative to the referring component context. For context "/a/b/C":
     * "./D" becomes "/a/b/D", "../D" becomes "/a/D", "../../D" becomes "/D", and "//D" is looked
     * up as "/D" in the ancestors. The "//" test must come before the "/" test, because both match
     * a leading slash. Once the path is empty, any remaining "../" segments stay in the name. Any
     * other form, such as ".x", is rejected.
     */
    private Object relativeLookup(final String componentName, final String context) throws BusException {
        final Object o;
        if (componentName.startsWith("//")) {
            o = parentLookup(componentName.substring(1));
        } else if (componentName.startsWith("/")) {
            o = lookup(componentName);
        } else if (componentName.startsWith("./")) {
            o = lookup(getPathFor(context) + componentName.substring(1));
        } else if (componentName.startsWith("../")) {

            String path = getPathFor(context);
            String name = componentName;

            while (name.startsWith("../") && path.length() > 0) {
                path = path.substring(0, path.lastIndexOf("/"));
                name = name.substring(3);
            }

            o = lookup(path + "/" + name);
        } else {
            throw new BusException("Invalid component name syntax: " + componentName);
        }
        return o;
    }

    /**
     * Tries each ancestor in turn, nearest first, and returns the first success; if every ancestor
     * fails, the last exception, from the root-most bus, is thrown. Each ancestor's own lookup may
     * already fall back to its parent, so one name can be requested from the same ancestor more
     * than once. With no parent at all, the result is null rather than an exception.
     */
    private Object parentLookup(final String componentName) throws BusException {
        BusImpl parent = (BusImpl) mParent;
        if (parent != null) {
            BusException finalException = null;

            while (true) {

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Looking up '" + componentName + "' in parent bus '" + parent.getDisplayName() + "'");
                }

                try {
                    final Object component = parent.lookup(componentName);

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Found '" + componentName + "' in parent bus '" + parent.getDisplayName() + "'");
                    }
                    return component;
                } catch (BusException e) {
                    finalException = e;
                }

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("'" + componentName + "' not found in parent bus '" + parent.getDisplayName() + "'");
                }

                parent = (BusImpl) parent.getParent();
                if (parent == null)
                    throw finalException;
            }
        } else {
            LOGGER.debug("Looking up object in parent Bus failed since parent bus does not exist.");
            return null;
        }
    }

    // package private
    void setBootstrapConfigurator(Configurator pConfigurator) throws BusException {
        // The raw configurator is installed first so that looking up "/Nursery" in
        // initializeBootstrapper can read its configuration. The layers the bootstrapper returns
        // then replace it, wrapped by setConfigurator.
        Validate.notNull(pConfigurator, "Configurator can not be null");

        mConfigurator = pConfigurator;
        setBusEventAggregator(pConfigurator);

        setConfigurator(initializeBootstrapper());
    }

    /**
     * Only configurators implementing AcceptsBusEventAggregator receive the aggregator; other
     * configurators are left untouched.
     */
    private void setBusEventAggregator(Configurator pConfigurator) {
        if (pConfigurator instanceof AcceptsBusEventAggregator) {
            ((AcceptsBusEventAggregator) pConfigurator).setBusEventAggregator(mBusEventAggregator);
        }
    }

    // package private
    void setConfigurator(Configurator pConfigurator) {

        // Installs a wrapper around pConfigurator. A name starting with "//" is answered by the
        // parent's configurator with one slash removed, so "//Foo" asks the parent for "/Foo".
        // Without a parent, the empty Properties it returns sends createObject down its not-found
        // path.
        setBusEventAggregator(pConfigurator);

        mConfigurator = new Configurator() {
            public Properties getPropertiesFor(String name) throws BusException {

                if (name.startsWith("//")) {
                    return (getParent() == null ? new Properties() : ((BusImpl) getParent()).mConfigurator.getPropertiesFor(name.substring(1)));
                } else {
                    return pConfigurator.getPropertiesFor(name);
                }
            }

            public String toString() {

                // This rendering is what writeConfiguration emits: an HTML list with one item for
                // each layer of a MultipleConfigurator.
                if (pConfigurator instanceof MultipleConfigurator) {
                    MultipleConfigurator configurator = (MultipleConfigurator) pConfigurator;
                    StringBuilder builder = new StringBuilder();
                    builder.append("<ul>");
                    for (Configurator config : configurator.getConfigs()) {
                        builder.append("<li>");
                        builder.append(config);
                        builder.append("</li>");
                    }
                    builder.append("</ul>");
                    return builder.toString();
                } else {
                    return pConfigurator.toString();
                }
            }
        };
    }

    /**
     * The "/Nursery" component must be a Bootstrapper, or the cast fails. Its layers are added in
     * list order through addDominantConfigurator to form the new merged configurator.
     */
    MultipleConfigurator initializeBootstrapper() throws BusException {
        Bootstrapper boot = (Bootstrapper) lookup("/Nursery");
        LOGGER.debug("Initializing bootstrapper = '" + boot + "'");

        List<Configurator> layers = boot.getAllLayers();

        MultipleConfigurator result = new MultipleConfigurator();
        for (Configurator layer : layers) {
            result.addDominantConfigurator(layer);
        }
        return result;

    }

    /**
     * Compares by identity, not equals, and returns the first match, or null. Names under
     * construction are searched first because a half-built object is held only in
     * mNamesBeingChecked. A component wrapped in a proxy is stored as the proxy, so once creation
     * ends the unwrapped instance is no longer found.
     */
    public String getComponentNameFor(Object component) {
        // If we are in createObject, then the object hasn't been put into the 'mObjects' map yet.
        for (Map.Entry<String, Object> entry : mNamesBeingChecked.entrySet()) {
            if (entry.getValue() == component) {
                return entry.getKey();
            }
        }

        for (Map.Entry<String, Object> entry : mObjects.entrySet()) {
            if (entry.getValue() == component) {
                return entry.getKey();
            }
        }
        return null;
    }

    private void setObjectProperties(Object pInstance, String pComponentName, Properties pProperties) throws BusException {
        try {
            final Map<String, Property> descriptors = getDescriptorMapFromObject(pInstance, pComponentName, pProperties);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Retrieving descriptors from " + pInstance.getClass().getName() + ": " + descriptors);
            }

            for (Object o : new TreeMap<Object, Object>(pProperties).entrySet()) {
                final Map.Entry<String, String> entry = (Map.Entry<String, String>) o;
                final String key = entry.getKey();

                final String value = entry.getValue();

                setObjectProperty(pInstance, pComponentName, descriptors, key, value);
            }
        } catch ( IntrospectionException ie ) {
            LOGGER.warn("When setting object properties '" + pInstance.getClass().getName() + "' an introspection error occurred ", ie );
            mBusEventAggregator.exceptionCaught(pComponentName, ie);
            throw new BusException(ie.getMessage(), ie);
        } catch (Throwable ie ) {
            LOGGER.warn("When setting object properties '" + pInstance.getClass().getName() + "' an error ", ie );
            mBusEventAggregator.exceptionCaught(pComponentName, ie);
            throw new BusException(ie.getMessage(), ie);
        }
    }

    private void setObjectProperty(Object pInstance, String pComponentName, Map<String, Property> pDescriptors, String pKey, String pValue) throws BusException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Attempting to set property '" + pKey + "' with value '" + pValue + "' on component " + pComponentName);
        }


        int pos = pKey.indexOf(".");

        if (pos > 0) {
            final String propName = pKey.substring(0, pos);
            final String keyName = pKey.substring(pos + 1);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Attempting to set Map property '" + propName + "' with key '" + keyName + "'");
            }

            // For map-style keys the value is expanded here; plain properties are expanded inside
            // AbstractProperty.setValue instead, so each value is expanded exactly once.
            invokePutMethod(propName, keyName, pInstance, pComponentName,
                    expandPropertyValue(pComponentName, pKey, pValue));
        } else {

            final Property pd = pDescriptors.get(pKey);

            if (pd == null) {
                LOGGER.warn("Property '" + pKey + "' did not exist in " + pInstance.getClass() + "; ignoring.");
            } else {
                if (pd.isWritable()) {
                    try {
                        pd.setValue(pValue);
                    } catch (RecursiveBusException e) {
                        // Circular lookups are rethrown so they abort creation instead of being
                        // logged as an ordinary failed property.
                        throw e;
                    } catch (BusException e) {
                        LOGGER.error("Failed to set property '" + pd.getName() + "'of type '" + pd.getPropertyType() + " on component '" + pComponentName + "'", e);
                        mBusEventAggregator.exceptionCaught(pComponentName, e);
                    }

                } else {
                    LOGGER.warn("Failed to invoke set method for property '" + pd.getName() + "' of type '" + pd.getPropertyType() + "': The property is not writable.");
                }
            }
        }
    }

    public void setProperty(String pComponentName, String pPropertyName, String pPropertyValue) throws BusException {

        final Object object = lookup(pComponentName);

        try {
            setObjectProperty(
                    object,
                    pComponentName,
                    getDescriptorMapFromObject(object,
                            pComponentName,
                            new Properties()),
                    pPropertyName,
                    pPropertyValue
            );
        } catch (IntrospectionException e) {
            throw new BusException(e.getMessage());
        }
    }

    /**
     * Expands a raw value through the parser against the current configurator; a null parse result
     * becomes "". The valueResolved event fires only when the expanded string differs from the raw
     * one, which includes a non-empty value that parsed to null.
     */
    private String expandPropertyValue(String pComponentName, String pPropertyName, String pValue) throws BusException {
        if (mPvParser == null) {
            mPvParser = mPvParserFactory.getPropertyValueParser();
        }

        PropertyValue propertyValue = mPvParser.parse(pComponentName, pValue, mConfigurator);

        final String returnValue;
        if (propertyValue == null) {
            returnValue = "";
        } else {
            returnValue = propertyValue.getExpandedValue();
        }

        if (StringUtils.equals(pValue, returnValue)) {
            // the value could not be resolved
        } else {
            mBusEventAggregator.valueResolved(pComponentName, pPropertyName, pValue, returnValue);
        }

        return returnValue;
    }

    private Map<String, Property> getDescriptorMapFromObject(
            Object o,
            String pComponentName,
            Properties pProperties
    ) throws IntrospectionException {


        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Getting BeanInfo for class " + o.getClass());
        }

        final BeanInfo bi = Introspector.getBeanInfo(o.getClass());

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Getting property descriptors from bean info ");
        }

        final java.beans.PropertyDescriptor[] pd = bi.getPropertyDescriptors();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Retrieved " + pd.length + " properties");
        }

        final Map<String, Property> map = new HashMap<String, Property>();

        // Methods
        for (final java.beans.PropertyDescriptor propertyDescriptor : pd) {
            if (!propertyDescriptor.getName().equals("class")) {

                if (propertyDescriptor.getPropertyType() != null) {
                    map.put(propertyDescriptor.getName(), new BeanProperty(o, pComponentName, propertyDescriptor));
                }
            }
        }

        // Fields
        for (Class theClass = o.getClass(); theClass != null; theClass = theClass.getSuperclass()) {

            for (final Field field : theClass.getDeclaredFields()) {

                final Inject annotation = field.getAnnotation(Inject.class);
                if (annotation != null) {

                    String propertyName = field.getName();

                    // strip the 'm' prefix of class members

                    if (propertyName.length() > 1 && propertyName.startsWith("m") && Character.isUpperCase(propertyName.charAt(1))) {
                        propertyName = propertyName.substring(1); // trim of leading 'm'. e.g. mBusEventAggregator -> e.g. BusEventAggregator
                        if (propertyName.length() > 1 && Character.isLowerCase(propertyName.charAt(1))) {
                            propertyName = StringUtils.uncapitalize(propertyName); // e.g. BusEventAggregator -> busEventAggregator
                        }
                    }

                    if (!pProperties.containsKey(propertyName)) {
                        if (StringUtils.isNotBlank(annotation.value())) {
                            pProperties.put(propertyName, annotation.value());
                        }
                    }
                    map.put(propertyName, new AnnotatedFieldProperty(propertyName, o, pComponentName, field));
                }
            }
        }

        return map;
    }

    /**
     * The map is keyed by exact class, so only a transformer registered for the very same declared
     * type is used; anything else goes to the component transformer.
     */
    private PropertyTransformer getPropertyTransformerFor(PropertyDescriptor pDescriptor) {
        PropertyTransformer converter = mPropertyTransformers.get(pDescriptor.getPropertyType());
        if (converter == null) {
            converter = mFallbackTransformer;
        }
        return converter;

    }

    /**
     * "/a/b/C" gives "/a/b", "/C" gives "", and a name with no slash gives "".
     */
    private String getPathFor(String componentName) {
        final int i = componentName.lastIndexOf("/");
        if (i == -1) {
            return "";
        } else {
            return componentName.substring(0, i);
        }
    }

    /**
     * Transform a string value into the correct type that is expected to be set on the
     * property named 'pPropertyDescriptor'.
     *
     * @param pValue The property value as a string.
     * @return Object The correct object type for the property.
     */

    private Object transform(String pValue, PropertyDescriptor pPropertyDescriptor, Method pMethod) {
        // Used only for the key and value of put-style methods. Any exception falls back to the
        // raw string, and the caller then decides through its assignability check whether the
        // method can still take it. The method argument is used only for logging.
        try {
            final PropertyTransformer transformer = getPropertyTransformerFor(pPropertyDescriptor);
            return transformer.transform(pPropertyDescriptor, pValue);
        } catch (Exception e) {
            LOGGER.debug(String.format("Transforming values for method %s failed. '%s' cannot be transformed into type %s . Will default to handling it as a java.lang.String", pMethod, pValue, pPropertyDescriptor.getPropertyType()), e);
        }

        return pValue;
    }

    /**
     * Finds the class to transform the second parameter into when it is a type variable. For
     * example, with class Registry<V> declaring putItems(String, V) and Foo extends
     * Registry<Integer>, the result is Integer; a parameterized argument yields its raw type. If
     * the variable is not declared by the direct generic superclass, the search continues in the
     * next superclass. Without generics the declared parameter class pDefault is returned.
     */
    private Class findGenericType(Class pDefault, Class pObject, Method pMethod) {
        Type valueType = pDefault;
        if (pObject != null && pMethod.getGenericParameterTypes()[1] instanceof TypeVariable) {
            if (pObject.getGenericSuperclass() instanceof ParameterizedType) {
                final TypeVariable<?>[] classTypes = ((Class<?>) ((ParameterizedType) pObject.getGenericSuperclass()).getRawType()).getTypeParameters();
                final TypeVariable methodType = (TypeVariable) pMethod.getGenericParameterTypes()[1];

                int i = 0;
                for (final TypeVariable typeVariable : classTypes) {
                    // TypeVariable equality includes the declaring class, so a match occurs only
                    // when the method's variable belongs to the raw superclass being examined.
                    if (methodType.equals(typeVariable)) {
                        break;
                    }
                    i++;
                }

                if (i < classTypes.length) {
                    valueType = ((ParameterizedType) pObject.getGenericSuperclass()).getActualTypeArguments()[i];
                    if (valueType instanceof ParameterizedType) {
                        valueType = ((ParameterizedType) valueType).getRawType();
                    }
                } else {
                    valueType = findGenericType(pDefault, pObject.getSuperclass(), pMethod);
                }
            }
        }
        return ((Class) valueType);
    }

    /**
     * Scans all public methods, inherited ones included, for put, set or add followed by the
     * capitalized name, with exactly two parameters. The first candidate whose transformed key and
     * value are assignable to its parameter types is invoked. getMethods returns methods in no
     * particular order, so among several compatible candidates the choice is not fixed. Invocation
     * failures are logged and reported, never thrown, so a failed entry does not stop creation of
     * the component.
     */
    private void invokePutMethod(String hashName, String keyName, Object object, String componentName, String value) throws BusException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Invoking put method on property '" + hashName + "' with key '" + keyName + "' and value '" + value + "'");
        }

        // Shared by all candidates, so after a failed scan it holds the values of the last
        // attempt, which the failure log shows.
        final Object[] parameters = new Object[2];
        Method putMethod;

        // first check if there is a compatible put,set or add method with name hashName.put[Property]

        final String hashNameCapitalized = hashName.substring(0, 1).toUpperCase() + hashName.substring(1);

        final Method[] methods = object.getClass().getMethods();

        try {
            putMethod = null;
            String reason = "";
            for (final Method method : methods) {
                if (method.getName().equals("put" + hashNameCapitalized) ||
                        method.getName().equals("set" + hashNameCapitalized) ||
                        method.getName().equals("add" + hashNameCapitalized)) {

                    final Class[] parameterTypes = method.getParameterTypes();
                    if (parameterTypes.length == 2) {

                        final Class valueType = findGenericType(parameterTypes[1], object.getClass(), method);

                        final PropertyDescriptor keyDescriptor = new PropertyDescriptor(
                                parameterTypes[0],
                                componentName,
                                method.getName(),
                                method.getGenericParameterTypes()[0],
                                object.getClass(),
                                method.getDeclaringClass());

                        final PropertyDescriptor valueDescriptor = new PropertyDescriptor(
                                valueType,
                                componentName,
                                method.getName(),
                                method.getGenericParameterTypes()[1],
                                object.getClass(),
                                method.getDeclaringClass());

                        // Example: a String key "foo" normally has no registered transformer, so
                        // the component transformer tries a static field named "foo" on String,
                        // fails, and transform falls back to the string "foo", which is
                        // assignable.
                        parameters[0] = transform(keyName, keyDescriptor, method);
                        parameters[1] = transform(value, valueDescriptor, method);

                        if (keyDescriptor.isAssignableFrom(parameters[0]) && valueDescriptor.isAssignableFrom(parameters[1])) {
                            // found a compatible method
                            putMethod = method;
                            break;
                        } else {
                            reason += method + " is incompatible: First parameter was not a String.";
                        }

                    } else {
                        reason += method + " is incompatible: The method with incorrect argument count (must be 2)";
                    }
                }
            }
            if (putMethod != null) {
                mBusEventAggregator.methodInvoked(componentName, putMethod.getName(), parameters);

                putMethod.invoke(object, parameters);
            } else {
                LOGGER.warn("No compatible put/set/add methods were available for property '" + hashName + "' in class '" + object.getClass() + "'");
                if (reason.length() > 0) {
                    LOGGER.warn(reason);
                }
            }

        } catch (InvocationTargetException ite) {
            LOGGER.warn("Invoke write method on property '" + hashName + "' failed: parameters[0]=" + parameters[0], ite.getTargetException());
            mBusEventAggregator.exceptionCaught(componentName, ite);
        } catch (Throwable ite) {
            LOGGER.warn("Invoke put method on property '" + hashName + "' failed: parameters[0]=" + parameters[0], ite);
            mBusEventAggregator.exceptionCaught(componentName, ite);
        }
    }

    /**
     * Synchronized on the bus, so the same thread can re-enter it through nested lookups while
     * other threads wait. The cache is checked again because another thread may have stored the
     * component while this one was waiting. A nested request for a name already under
     * construction, for example A with a property referring to B whose property refers back to A,
     * raises the circular-lookup exception.
     */
    private synchronized Object createObject(String name) throws BusException {

        if (weHaveObjectCalled(name)) {
            return lookup(name);
        }

        checkForRecursiveCondition(name);

        try {
            // Registered inside the try so that the finally block always unregisters the name and
            // pops the logging context, whatever path returns or throws.
            weAreChecking(name);

            final Properties props = findPropertiesFor(name);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Retrieving the list of configured properties for component '" + name + "' returns: " + props);
            }

            mBusEventAggregator.layersMerged(name, props);

            // Empty properties mean this bus has no configuration for the name, which leads to the
            // parent fallback after the finally block.
            if (props.size() > 0) {

                // An alias takes priority over every other key. Its result is not stored under
                // this name, so each lookup resolves the alias again, relative to this component's
                // path.
                final String alias = (String) props.get("$alias");
                if (StringUtils.isNotBlank(alias)) {
                    final Object o = relativeLookup(alias, name);
                    mBusEventAggregator.aliasFound(name, alias);
                    return o;
                } else {

                    final String className = (String) props.get("$class");
                    final String proxy = (String) props.get("$proxy");
                    // Any policy other than "singleton", compared case-insensitively, creates a
                    // new instance on every lookup.
                    final String policy = props.getProperty("$policy", "singleton");

                    // The control keys are removed so they are not applied as properties of the
                    // component.
                    props.remove("$class");
                    props.remove("$proxy");
                    props.remove("$policy");

                    final List<String> dependees = new ArrayList<String>();
                    for (Iterator i = props.keySet().iterator(); i.hasNext(); ) {
                        final String key = (String) i.next();
                        // The key must be longer than the bare "$depends." prefix; its value is
                        // the name of a component to look up before this class is instantiated. A
                        // bare "$depends." key stays behind as an ordinary property.
                        if (key.length() >= 10 && key.substring(0, 9).equals("$depends.")) {
                            dependees.add(props.getProperty(key));
                            i.remove();
                        }
                    }

                    // Dependencies are loaded in the iteration order of the properties' key set,
                    // which Properties does not define.
                    for (final String dependee : dependees) {
                        try {
                            mBusEventAggregator.dependeeLookedUp(name, dependee);
                            lookup(dependee);
                        } catch (BusException e) {
                            throw new BusException("The component required another component to load before it (" + dependee + ") but it failed to load.", e);
                        }
                    }

                    if (LOOKUPLOGGER.isDebugEnabled()) {
                        LOOKUPLOGGER.debug("Class set to " + className);
                    }

                    // create class instance
                    if (className == null) {
                        LOOKUPLOGGER.error("The component called '" + name + "' does not specify what class to use.");
                        throw new BusException("The component called '" + name + "' does not specify what class to use.");
                    }
                    final Object ret;
                    final Class theClass;

                    try {
                        // Class loading, log-level setup and instantiation share one handler: a
                        // missing class and a BusException become BusExceptions, and anything else
                        // is rethrown as a RuntimeException, which lookupSafe does not catch.
                        theClass = forName(className.trim());
                        setInitialLogLevel(name, props, theClass);

                        ret = createNewInstance(name, mBusEventAggregator, theClass);
                    } catch (ClassNotFoundException cnfe) {
                        mBusEventAggregator.exceptionHandled(name, cnfe);
                        LOOKUPLOGGER.warn("No class with name '" + className + "' was found.", cnfe);
                        throw new BusException("No class with name '" + className + "'.", cnfe);
                    } catch (BusException e) {
                        throw e;
                    } catch (Throwable e) {
                        LOOKUPLOGGER.warn("Creating instance of class " + className + " resulted in ", e);
                        mBusEventAggregator.exceptionCaught(name, e);
                        throw new RuntimeException(e.getMessage(), e);
                    }

                    // Makes the new instance visible to getComponentNameFor during property
                    // setting and doStartService.
                    constructorCalled(name, ret);
                    // Must run before the component's properties are set, so that "$proxy." keys
                    // reach only the handler.
                    final Properties proxyProperties = extractProxyProperties(props);

                    // set properties
                    setObjectProperties(ret, name, props);

                    // should callDoStartService be before or after set of the properties?
                    callDoStartService(ret, name);

                    // The proxy is created after doStartService, so the handler wraps a component
                    // that has already been started.
                    Object wrappedInObject = wrapInProxy(name, ret, proxy, theClass, proxyProperties);

                    mBusEventAggregator.componentCreated(name);

                    if (policy.equalsIgnoreCase("singleton")) {
                        // The stored object is the proxy when one was configured, so later lookups
                        // return the proxy.
                        storeObject(wrappedInObject, name);
                    }

                    return wrappedInObject;
                }
            }

        } finally {
            weHaveFinishedChecking(name);
        }

        if (mParent != null) {
            if (LOOKUPLOGGER.isInfoEnabled()) {
                LOOKUPLOGGER.info("The component '" + name + "' did not exist in bus " + getDisplayName() + " checking in parent.");
            }
            // The parent's result is returned as is and not cached in this bus.
            return mParent.lookup(name);
        } else {
            if (LOOKUPLOGGER.isInfoEnabled()) {
                LOOKUPLOGGER.info("The component '" + name + "' did not exist in any of the " +
                        "configuration layers.");
            }

        }
        throw new BusException("The component called '" + name + "' did not exist in any of the configuration layers.");
    }

    /**
     * Tries each strategy in order and returns the first instance produced; every rejected
     * strategy's exception is reported as handled. The BusException is thrown only when all three
     * strategies fail.
     */
    private Object createNewInstance(String pName, BusEventAggregator pBusEventAggregator, Class pClass) throws BusException {
        for (NewInstanceStrategy strategy : sNewInstanceStrategies) {
            try {
                return strategy.newInstance(pName, pBusEventAggregator, pClass);
            } catch (Exception e) {
                // ignore this strategy as it was not compatible.
                mBusEventAggregator.exceptionHandled(pName, e);
            }
        }
        LOOKUPLOGGER.warn("Creating instance of class " + pClass + " failed ");
        throw new BusException("Unable to create instance for class '" + pClass + "'.");
    }

    /**
     * Removes "$log" in every case so it is never applied as a property. The accepted values are
     * error, warn, info and debug, case-insensitively. The logger is the one named after the
     * component's class, so components of the same class share one level, and the last one
     * configured wins.
     */
    private void setInitialLogLevel(String name, Properties pProps, Class pTheClass) {
        final Logger logger = Logger.getLogger(pTheClass);

        final String level = (String) pProps.get("$log");
        pProps.remove("$log");

        if (level != null) {
            LOGGER.debug("Setting logging level of component '" + name + "'  to level: '" + level + "'");

            if (level.equalsIgnoreCase("error")) {
                logger.setLevel(Level.ERROR);
            } else if (level.equalsIgnoreCase("warn")) {
                logger.setLevel(Level.WARN);
            } else if (level.equalsIgnoreCase("info")) {
                logger.setLevel(Level.INFO);
            } else if (level.equalsIgnoreCase("debug")) {
                logger.setLevel(Level.DEBUG);
            } else {
                LOGGER.warn("The logging level of component '" + name + "' was set to an invalid level: '" + level + "'");
            }
        }
    }

    /**
     * The $proxy class must have a public constructor taking an Object and must implement
     * InvocationHandler. The handler gets the "$proxy." properties and its own doStartService,
     * which also adds it to the stop sequence. The proxy implements only the interfaces the class
     * declares directly. On any failure the error is logged and the unwrapped component is
     * returned.
     */
    private Object wrapInProxy(String pComponentName, Object pComponent, String pProxyClass, Class pTheClass, Properties pProxyProperties) {
        // check for proxy, if found wrap it
        if (pProxyClass != null) {
            try {
                final InvocationHandler handler = (InvocationHandler) forName(pProxyClass).getConstructor(Object.class).newInstance(pComponent);

                mBusEventAggregator.wrappedInProxy(pComponentName, pProxyClass);

                setObjectProperties(handler, pComponentName, pProxyProperties);

                // should callDoStartService be before or after set of the properties?
                callDoStartService(handler, pComponentName);

                pComponent = Proxy.newProxyInstance(pTheClass.getClassLoader(), pTheClass.getInterfaces(),
                        new NurseryInvocationHandler(handler, pComponent));
            } catch (Exception e) {
                LOGGER.error("Exception when configuring proxy.", e);
            }
        }
        return pComponent;
    }

    /**
     * For example, "$proxy.timeout=5" becomes "timeout=5" for the handler and is removed from the
     * component's properties. A bare "$proxy." key fails the length test and remains an ordinary
     * property. Removing through the key set iterator writes through to pProps.
     */
    private Properties extractProxyProperties(Properties pProps) {
        final Properties proxyProperties = new Properties();

        for (Iterator propsKeySetIterator = pProps.keySet().iterator(); propsKeySetIterator.hasNext(); ) {

            final String propertyName = propsKeySetIterator.next().toString();

            if (propertyName.startsWith(PROXY_ATTRIBUTE_PREFIX_STRING) && propertyName.length() > PROXY_ATTRIBUTE_PREFIX_STRING.length()) {

                // This is a proxy only attribute
                String proxyAttrKey = propertyName.substring(PROXY_ATTRIBUTE_PREFIX_STRING.length());
                String proxyAttrValue = pProps.getProperty(propertyName);
                proxyProperties.setProperty(proxyAttrKey, proxyAttrValue); // add proxy attribute

                // Now remove this from "regular" properties
                propsKeySetIterator.remove();// We can remove the current element like this, see the java doc for "keySet()"
            }
        }
        return proxyProperties;
    }


    /**
     * Replaces the placeholder with the real instance; it is only expected to run while
     * createObject has the name registered.
     */
    private void constructorCalled(String pName, Object pObject) {
        if (mNamesBeingChecked.containsKey(pName)) {
            mNamesBeingChecked.put(pName, pObject);
        } else {
            LOGGER.warn(String.format("%s was not being created...", pName));
        }
    }

    /**
     * Class loading is refused once shutdown has begun, so no new component can be created during
     * or after destroy.
     */
    public Class forName(String pClazz) throws ClassNotFoundException {
        assureNotShutdown();
        if (mClassLoader == null) {
            return Class.forName(pClazz);
        }

        if (FLAG_DISABLE_CLASS_CACHE) {
            return mClassLoader.loadClass(pClazz);
        }

        // When the parent bus uses the same loader, the request is delegated so that the whole
        // chain shares the parent's class cache.
        if (mParent instanceof BusImpl && ((BusImpl) mParent).mClassLoader == mClassLoader) {
            return ((BusImpl) mParent).forName(pClazz);
        }

        // A failed load is remembered: Class.class is stored as a marker before loadClass, and if
        // loading throws, the marker stays, so later calls for the same name skip the class loader
        // and throw ClassNotFoundException straight away. A successful load replaces the marker
        // with the real class. The lock keeps another thread from taking a marker of a load still
        // in progress for a failure.
        Class clazz;
        synchronized (mCachedClasses) {
            clazz = mCachedClasses.get(pClazz);
            if (clazz == null) {
                mCachedClasses.put(pClazz, Class.class);
                clazz = mClassLoader.loadClass(pClazz);
                mCachedClasses.put(pClazz, clazz);
            }
        }

        if (clazz == null || clazz == Class.class) {
            throw new ClassNotFoundException(pClazz);
        }

        return clazz;
    }

    // If an object references a lookup that contains the 'name',
    // then we have a cyclic dependency. 
    // We maintain a hashmap of the 'name's that are being checked so
    // far.
    private void checkForRecursiveCondition(String name) throws RecursiveBusException {
        // Only the thread holding the bus lock can reach this check, so a name already registered
        // means a nested lookup of a component still being built.
        if (mNamesBeingChecked.containsKey(name)) {
            throw new RecursiveBusException("Looking up component '" + name + "' resulted in a circular lookup: " + mNamesBeingChecked.keySet());
        }
    }

    // Note that the mNamesBeingChecked container is NOT synchronized.
    private void weAreChecking(String name) {
        // The name stands in as the value until constructorCalled stores the instance. The pushed
        // log4j NDC entry tags the log lines of this creation and must be popped by
        // weHaveFinishedChecking.
        mNamesBeingChecked.put(name, name);
        NDC.push("[*]" + name + "]");
    }

    // Note that the mNamesBeingChecked container is NOT synchronized.
    private void weHaveFinishedChecking(String name) {
        // Pops the context pushed by weAreChecking and unregisters the name.
        NDC.pop();
        mNamesBeingChecked.remove(name);
    }

    /**
     * Looks only for a public no-argument doStartService. Failures inside it are logged and
     * reported but not thrown, so the component is still stored and returned.
     */
    private void callDoStartService(Object object, String pComponentName) {
        // should it be added before or after successful callDoStartService?
        // If added after and the callDoStartService fails then the component won't be called in
        // destroy, and that can result in services that can't be stopped.
        // The drawback is that a non-started service can be stopped between...
        mServiceStartSequence.add(new StartSequenceEntry(pComponentName, object));

        try {
            final Method m = object.getClass().getMethod("doStartService");
            mBusEventAggregator.methodInvoked(pComponentName, m.getName(), null);
            m.invoke(object);

        } catch (NoSuchMethodException e) {
            LOGGER.debug("There is no valid doStartService method in class '" + object.getClass().getName() + "'");
        } catch (InvocationTargetException ite) {
            LOGGER.error("Invoking doStartService on class '" + object.getClass().getName() + "' threw exception. ", ite.getTargetException());
            mBusEventAggregator.exceptionCaught(pComponentName, ite.getTargetException());
        } catch (Throwable t) {
            LOGGER.error("doStartService on " + object.getClass() + " failed.", t);
            mBusEventAggregator.exceptionCaught(pComponentName, t);
        }
    }

    /**
     * An AbstractNurseryService that is neither running nor idle is skipped. The method is looked
     * up before that check, so a class without doStopService only logs at debug level. Exceptions
     * are reported and never propagate, so one failing stop does not stop the others.
     */
    private void callDoStopService(Object object, String pComponentName) {
        try {
            // If the object is an instance of AbstractNurseryService, it is checked if it is running
            // before attempting invocation of the doStopService.
            final Method m = object.getClass().getMethod("doStopService");

            if (object instanceof AbstractNurseryService) {
                final AbstractNurseryService service = ((AbstractNurseryService) object);
                if (!service.isServiceRunning() && !service.isServiceIdle()) {
                    LOGGER.debug("The '" + service + "' service is not running, will not attempt to stop it.");
                    return;
                }
            }
            mBusEventAggregator.methodInvoked(pComponentName, m.getName(), null);
            m.invoke(object);
        } catch (NoSuchMethodException e) {
            LOGGER.debug("There is no valid doStopService method in class '" + object.getClass().getName() + "'");
        } catch (InvocationTargetException ite) {
            LOGGER.error("Invoking doStopService on class '" + object.getClass().getName() + "' threw exception. ", ite.getTargetException());
            mBusEventAggregator.exceptionCaught(pComponentName, ite.getTargetException());
        } catch (Throwable t) {
            LOGGER.error("doStopService on " + object.getClass() + " failed.", t);
            mBusEventAggregator.exceptionCaught(pComponentName, t);
        }
    }

    /**
     * Uses the same lock as createObject.
     */
    private synchronized void storeObject(Object o, String name) {
        mObjects.put(name, o);
    }

    private boolean weHaveObjectCalled(String name) {
        return mObjects.containsKey(name);
    }

    private Properties findPropertiesFor(String name) throws BusException {
        return mConfigurator.getPropertiesFor(name);
    }

    /**
     * A sorted snapshot of the finished singleton names, taken at the time of the call.
     */
    public Iterator getComponentNames() {
        final TreeSet treeSet;
        treeSet = new TreeSet<String>(mObjects.keySet());

        return treeSet.iterator();
    }


    /**
     * Delegates to the aggregator's report of the events recorded for that component.
     */
    public void writeConfigurationFor(String pComponentName, Writer pWriter) throws IOException {
        mBusEventAggregator.report(pComponentName, pWriter);
    }

    /**
     * Writes the configurator's toString, which after setConfigurator is the HTML list of layers.
     */
    public void writeConfiguration(Writer pWriter) throws IOException {
        pWriter.write(mConfigurator.toString());
    }


    /**
     * Uses the safe lookup, so a missing or failing bootstrap component is logged at debug level
     * and ignored.
     */
    void initialize(String pBootStrapper) {
        lookupSafe(pBootStrapper);
    }

    void initialize() {
        initialize("/Initial");
    }


    /**
     * Registration is refused once this bus has started shutting down.
     */
    void rememberChild(BusImpl pChild) {
        assureNotShutdown();
        mChildren.put(pChild, "");
    }

    void forgetChild(BusImpl pChild) {
        assureNotShutdown();
        mChildren.remove(pChild);
    }

    /**
     * An unmodifiable live view over the children's keys, not a copy.
     */
    public Collection<Bus> getChildren() {
        return Collections.unmodifiableMap(mChildren).keySet();
    }

    public UUID getIdentifier() {
        return mUUID;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    protected void setDisplayName(String pDisplayName) {
        mDisplayName = pDisplayName;
    }

    // package private.
    void setConfiguratorInternal(MultipleConfigurator pConfigurator) {
        // Installs the configurator directly, without the "//" wrapper or the aggregator hookup
        // done by setConfigurator.
        mConfigurator = pConfigurator;
    }


    public void shutdown() {
        destroy();
    }

    /**
     * The shutdown flag is checked and set under the lock, so a second destroy fails with
     * IllegalStateException instead of running twice. Children are destroyed before this bus's
     * services are stopped, and termination is marked last, which is when lookups start failing.
     */
    public void destroy() {
        synchronized (this) {
            assureNotShutdown();
            markShutdown();
        }
        destroyChildren();
        mChildren.clear();

        stopServicesInReverseStartOrder();

        synchronized (this) {
            assureNotTerminated();
            markTerminated();
        }
    }

    private void markShutdown() {
        mIsShutdown = true;
    }

    private void assureNotShutdown() {
        if (mIsShutdown) {
            throw new IllegalStateException(String.format("Bus %s is shutting down.", getDisplayName()));
        }
    }

    private void markTerminated() {
        mIsTerminated = true;
    }

    private void assureNotTerminated() {
        if (mIsTerminated) {
            throw new IllegalStateException(String.format("Bus %s is terminated and cannot be used.", getDisplayName()));
        }
    }

    public boolean isShutdown() {
        return mIsShutdown;
    }

    public boolean isTerminated() {
        return mIsTerminated;
    }

    public boolean isTerminating() {
        return mIsShutdown && !mIsTerminated;
    }

    /**
     * A child that is already being destroyed throws IllegalStateException from its own destroy;
     * that case is ignored, and other errors are logged while the remaining children continue.
     */
    private void destroyChildren() {
        for (final Bus bus : getChildren()) {
            if (bus instanceof BusImpl) {
                try {
                    ((BusImpl) bus).destroy();
                } catch (IllegalStateException e) {
                    // don't log child buses that have already been terminated.
                } catch (Exception e) {
                    LOGGER.error("Destroying bus with name " + bus.getDisplayName() + " failed.", e);
                }
            }
        }
    }

    /**
     * Removes from the end, so the last start is stopped first. With "$depends.x=/B" on "/A", B
     * starts before A, so A is stopped before B. Each created instance of a non-singleton has its
     * own entry.
     */
    private void stopServicesInReverseStartOrder() {
        while (!mServiceStartSequence.isEmpty()) {
            final StartSequenceEntry entry = mServiceStartSequence.removeLast();
            callDoStopService(entry.getService(), entry.getComponentName());
        }
    }

    /**
     * Class used to hold the 'callDoStartService' call sequence.
     */
    private class StartSequenceEntry {

        /**
         * Pairs a component name with the started object, a component or a proxy handler, so the
         * stop call can be reported under that name.
         */
        private String mComponentName;
        private Object mService;

        public StartSequenceEntry(String pComponentName, Object pService) {
            mComponentName = pComponentName;
            mService = pService;
        }

        public String getComponentName() {
            return mComponentName;
        }

        public Object getService() {
            return mService;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StartSequenceEntry that = (StartSequenceEntry) o;

            if (mComponentName != null ? !mComponentName.equals(that.mComponentName) : that.mComponentName != null)
                return false;
            if (mService != null ? !mService.equals(that.mService) : that.mService != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = mComponentName != null ? mComponentName.hashCode() : 0;
            result = 31 * result + (mService != null ? mService.hashCode() : 0);
            return result;
        }
    }

    /**
     * Fallback transformer for types without a registered transformer: a value is either a
     * component reference or the name of a static field of the property type.
     */
    class ComponentPropertyTransformer implements PropertyTransformer {

        ComponentPropertyTransformer() {
        }

        /**
         * For an array property, the value is split on commas, with adjacent commas treated as
         * one, each entry is trimmed and resolved, and entries that fail are dropped with a
         * warning. The result is an array whose element class is the descriptor's property type. A
         * single value that fails becomes IllegalArgumentException, which
         * AbstractProperty.setValue logs while skipping the property.
         */
        public Object transform(PropertyDescriptor pDescriptor, String pValue) throws IllegalArgumentException, BusException {
            if (pDescriptor.isArrayProperty()) {
                // array

                String[] objectNames = StringUtils.split(pValue, ",");
                List<Object> objectList = new ArrayList<Object>();
                for (String objectName : objectNames) {
                    try {
                        objectList.add(transformSingleEntry(objectName.trim(), pDescriptor));
                    } catch (BusException e) {
                        LOGGER.warn("Failed to add array component '" + objectName.trim() + "' for property '" + pDescriptor.getName() + "' to '" + pDescriptor.getComponentName() + "'. Dropping component from array. ", e);
                    }
                }
                return objectList.toArray((Object[]) Array.newInstance(pDescriptor.getPropertyType(), objectList.size()));
            } else {
                // not an array
                try {
                    return transformSingleEntry(pValue.trim(), pDescriptor);
                } catch (BusException e) {
                    throw new IllegalArgumentException("'" + pValue + "' did not resolve to a component of type " + pDescriptor.getPropertyType(), e);
                }
            }
        }

        /**
         * Resolves a component name (relative or absolute) to its component, or any other value
         * to a static field of the property type.
         */
        private Object transformSingleEntry(String pValue, PropertyDescriptor pPropertyDescriptor) throws BusException {
            // Example: for a property of type TimeUnit, the value "SECONDS" reads the enum
            // constant TimeUnit.SECONDS, while "./Other" is resolved against the owning
            // component's path.
            if (pValue.startsWith(".") || pValue.startsWith("/")) {
                return relativeLookup(pValue.trim(), pPropertyDescriptor.getComponentName());
            } else {
                // The pValue is not a component, try resolving as a static field defined in the argument type as last effort.
                try {
                    return FieldUtils.readStaticField(pPropertyDescriptor.getPropertyType(), pValue);
                } catch (IllegalArgumentException e) {
                    throw new BusException("No static field named '" + pValue + "' found in " + pPropertyDescriptor.getPropertyType(), e);
                } catch (IllegalAccessException e) {
                    throw new BusException("Static field named '" + pValue + "' is not accessible in " + pPropertyDescriptor.getPropertyType(), e);
                }
            }
        }
    }

    /**
     * Get all properties for a component.
     */
    public List<Bus.Property> getProperties(String pComponentName) throws BusException {
        // Looks up, and may create, the component and returns its bean and @Inject properties in
        // no defined order. An introspection failure is rethrown as a BusException without message
        // or cause.
        try {
            return new ArrayList<Bus.Property>(getDescriptorMapFromObject(lookup(pComponentName), pComponentName, new Properties()).values());
        } catch (IntrospectionException e) {
            throw new BusException();
        }
    }

    /**
     * A single property (javabean property or annotated property).
     */
    abstract class AbstractProperty implements Property {
        /**
         * Holds the target object, the property name and the owning component's name, which is
         * also the context for relative references in values.
         */
        private String mPropertyName;
        private Object mObject;
        private String mComponentName;

        AbstractProperty(Object pObject, String pPropertyName, String pComponentName) {
            mObject = pObject;
            mPropertyName = pPropertyName;
            mComponentName = pComponentName;
        }


        public final String getName() {
            return mPropertyName;
        }

        String getComponentName() {
            return mComponentName;
        }

        abstract PropertyDescriptor createPropertyDescriptor();

        /**
         * Chooses the transformer by the exact type the subclass's descriptor reports.
         */
        private Object transformValue(PropertyDescriptor pPropertyDescriptor, String pValue) throws BusException, IllegalArgumentException {
            final PropertyTransformer converter = getPropertyTransformerFor(pPropertyDescriptor);
            return converter.transform(pPropertyDescriptor, pValue);
        }

        /**
         * Expands the raw value, transforms it to the property type, then writes it. A
         * transformation error is logged and reported, and the property is left unchanged without
         * an exception; a failure while writing is rethrown as a BusException.
         */
        public final void setValue(String pValue) throws BusException {
            if (isWritable()) {
                final PropertyDescriptor descriptor = createPropertyDescriptor();

                final Object transformed;
                try {
                    transformed = transformValue(descriptor, expandPropertyValue(mComponentName, getName(), pValue));
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Transforming property '" + getName() + "' with value '" + pValue + "' failed", e);
                    mBusEventAggregator.exceptionCaught(mComponentName, e);
                    return;
                }
                try {
                    setValueImpl(mObject, transformed);
                } catch (Throwable ite) {
                    throw new BusException("Failed to set property '" + getName() + "'of type '" + descriptor.getPropertyType() + "': " + transformed + " on component '" + mComponentName + "'", ite);
                }

            } else {
                throw new UnsupportedOperationException("Write is not supported for property '" + getName() + "' on class " + mObject.getClass());
            }

        }

        /**
         * Receives the already transformed value and performs the actual write.
         */
        abstract void setValueImpl(Object pObject, Object pValue) throws Exception;

        /**
         * Refuses unreadable properties and delegates to getValueImpl for the actual read.
         */
        public final Object getValue() throws Exception {
            if (isReadable()) {
                return getValueImpl(mObject);
            } else {
                throw new UnsupportedOperationException("Read is not supported for property '" + getName() + "' on class " + mObject.getClass());
            }

        }

        abstract Object getValueImpl(Object pObject) throws Exception;
    }

    /**
     * A JavaBean property is a regular object property that contains getters and or setters.
     */
    class BeanProperty extends AbstractProperty {
        /**
         * Same instance as the one held by the superclass, used directly for the reflective calls.
         */
        private Object mObject;
        private java.beans.PropertyDescriptor mPropertyDescriptor;


        BeanProperty(Object pObject, String pComponentName, java.beans.PropertyDescriptor pPropertyDescriptor) {
            super(pObject, pPropertyDescriptor.getName(), pComponentName);
            mObject = pObject;
            mPropertyDescriptor = pPropertyDescriptor;
        }

        /**
         * Writable only when the JavaBeans introspector found a setter.
         */
        public boolean isWritable() {
            return mPropertyDescriptor.getWriteMethod() != null;
        }

        public boolean isReadable() {
            return mPropertyDescriptor.getReadMethod() != null;
        }

        /**
         * Reads through the getter on the stored instance; the argument is not used.
         */
        Object getValueImpl(Object pObject) throws Exception {
            return mPropertyDescriptor.getReadMethod().invoke(mObject);
        }

        public Class getPropertyType() {
            return mPropertyDescriptor.getPropertyType();
        }

        /**
         * Combines the JavaBeans descriptor with the component name and the object's runtime
         * class.
         */
        PropertyDescriptor createPropertyDescriptor() {
            return new PropertyDescriptor(mPropertyDescriptor, getComponentName(), mObject.getClass());
        }

        /**
         * The event is reported before the setter runs, so it is recorded even when the setter
         * throws.
         */
        void setValueImpl(Object pObject, Object pValue) throws Exception {
            mBusEventAggregator.methodInvoked(getComponentName(), getName(), pValue);

            Method m = mPropertyDescriptor.getWriteMethod();
            m.invoke(mObject, pValue);
        }
    }

    class AnnotatedFieldProperty extends AbstractProperty {
        private Object mObject;
        private Field mField;
        private Class<?> mPropertyType;

        public AnnotatedFieldProperty(String pPropertyName, Object pObject, String pComponentName, Field pField) {
            super(pObject, pPropertyName, pComponentName);
            mObject = pObject;
            mField = pField;

            // The resolved type is computed once and later used to choose the transformer.
            mPropertyType = resolveGenericType(pObject.getClass(), pField);
        }

        /**
         * Lookup generic type by looking up through class hierachy
         */
        private Class resolveGenericType(Class pClass, Field pField) {
            if (pField.getGenericType() == null) {
                return pField.getType();
            }

            Type genericType = pField.getGenericType();

            // A parameterized declaration such as List<String> resolves to its raw class, List, so
            // the List transformer applies.
            if (genericType instanceof ParameterizedType) {
                final ParameterizedType parameterizedType = (ParameterizedType) genericType;
                return (Class) parameterizedType.getRawType();
            }

            if (genericType instanceof TypeVariable) {
                final TypeVariable typeVariable = (TypeVariable) genericType;


                // For a type variable, walks up to the direct subclass of the declaring class and
                // reads the actual type argument. Only a parameterized argument is used: field "T
                // mItems" in Base<T>, with Foo extends Base<List<String>>, yields List. Otherwise
                // the erased field type is returned, as it is for a type variable of pClass itself.
                if (pClass != null && pClass.getGenericSuperclass() instanceof ParameterizedType && !pClass.equals(pField.getDeclaringClass())) {

                    Class clazz = pClass;
                    Class parent = pClass.getSuperclass();

                    // Stops at the direct subclass of the class that declares the field; that
                    // class is an ancestor because the field was found while walking up from the
                    // object's class.
                    while (!parent.equals(pField.getDeclaringClass())) {
                        clazz = parent;
                        parent = parent.getSuperclass();
                    }
                    final TypeVariable<?>[] classTypes = ((Class<?>) ((ParameterizedType) clazz.getGenericSuperclass()).getRawType()).getTypeParameters();
                    int i = 0;
                    for (final TypeVariable classType : classTypes) {
                        // Matches the type variable by name against the superclass's type
                        // parameters, and uses the argument at the same position.
                        if (typeVariable.getName().equals(classType.getName())) {
                            final Type type = ((ParameterizedType) clazz.getGenericSuperclass()).getActualTypeArguments()[i];
                            if (type instanceof ParameterizedType) {
                                return (Class<?>) ((ParameterizedType) type).getRawType();
                            }
                        }
                        i++;
                    }
                }
            }

            return pField.getType();
        }

        /**
         * Always writable and readable, whatever the field's modifiers, because access goes
         * through setAccessible.
         */
        public boolean isWritable() {
            return true;
        }

        public boolean isReadable() {
            return true;
        }

        Object getValueImpl(Object pObject) throws Exception {
            mField.setAccessible(true);
            return mField.get(mObject);
        }

        /**
         * Returns the erased declared type, which can differ from the resolved type used for
         * transformation: for "T mItems" with the subclass binding T to List<String>, this is
         * Object while transformation uses List.
         */
        public Class getPropertyType() {
            return mField.getType();
        }

        /**
         * Reports a field write to the aggregator, then sets the field even if it is private.
         */
        void setValueImpl(Object pObject, Object pValue) throws Exception {
            mBusEventAggregator.fieldInvoked(getComponentName(), getName(), pValue);
            mField.setAccessible(true);
            mField.set(mObject, pValue);
        }

        /**
         * The JavaBeans descriptor has no accessor names, so it cannot derive its own type;
         * overriding getPropertyType supplies the resolved generic type to the transformer. If the
         * JavaBeans constructor rejects the name, the exception is rethrown as
         * UnsupportedOperationException.
         */
        PropertyDescriptor createPropertyDescriptor() {
            try {
                return new PropertyDescriptor(new java.beans.PropertyDescriptor(getName(), null, null) {
                    @Override
                    public synchronized Class<?> getPropertyType() {
                        return mPropertyType;
                    }
                }, getComponentName(), mObject.getClass(), mField.getGenericType(), mField.getDeclaringClass());
            } catch (IntrospectionException e) {
                throw new UnsupportedOperationException("Could not create property descriptor for " + getName() + " for object " + getComponentName());
            }
        }
    }
}
