package neo.nursery;

/**
 * Parses a raw property value of a component into a {@link PropertyValue}.
 */
public interface PropertyValueParser {

    PropertyValue parse(String pComponentName, String pValue, Configurator pConfigurator) throws BusException;
}
