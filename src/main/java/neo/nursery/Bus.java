package neo.nursery;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * The nursery bus: creates, configures, starts and hands out components by name.
 */
public interface Bus {

    Object lookup(String name) throws BusException;

    /**
     * @return The component, or null when it cannot be looked up.
     */
    Object lookupSafe(String name);

    /**
     * @return true when the singleton has already been created in this bus.
     */
    boolean isAvailable(String name);

    String getComponentNameFor(Object component);

    void setProperty(String pComponentName, String pPropertyName, String pPropertyValue) throws BusException;

    Class forName(String pClazz) throws ClassNotFoundException;

    /**
     * @return The sorted names of the singletons created so far.
     */
    Iterator getComponentNames();

    void writeConfigurationFor(String pComponentName, Writer pWriter) throws IOException;

    void writeConfiguration(Writer pWriter) throws IOException;

    Collection<Bus> getChildren();

    UUID getIdentifier();

    String getDisplayName();

    void shutdown();

    void destroy();

    boolean isShutdown();

    boolean isTerminated();

    boolean isTerminating();

    List<Property> getProperties(String pComponentName) throws BusException;

    /**
     * A property of a component: a JavaBean property or an injected field.
     */
    interface Property {

        String getName();

        boolean isWritable();

        boolean isReadable();

        Class getPropertyType();

        void setValue(String pValue) throws BusException;

        Object getValue() throws Exception;
    }
}
