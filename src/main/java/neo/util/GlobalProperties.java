package neo.util;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;

/**
 * Replaces the JVM's system properties with a plain {@link Properties} copy
 * when {@link System#getProperties()} is an instance of some other class.
 */
public class GlobalProperties {
    private Properties properties;

    public void doStartService() {
        // Compares exact class names, so even a subclass of Properties is replaced by a plain
        // copy.
        if(!Properties.class.getName().equals(
            System.getProperties().getClass().getName())) {
            properties = new Properties();
            properties.putAll(System.getProperties());
            System.setProperties(properties);
        }
    }

    /**
     * @return immutable view of the Properties object set by {@link #doStartService()}.
     */
    public Map getProperties() {
        // Requires that doStartService replaced the system properties; otherwise the field is null
        // and unmodifiableMap throws NullPointerException.
        return Collections.unmodifiableMap(this.properties);
    }
}
