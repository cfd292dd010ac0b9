package neo.nursery;

import java.util.Properties;

/**
 * Supplies the configured properties of a component.
 */
public interface Configurator {

    /**
     * @param name The component name, e.g. "/svc/Ports".
     * @return The properties of the component; empty when it is not configured here.
     */
    Properties getPropertiesFor(String name) throws BusException;
}
