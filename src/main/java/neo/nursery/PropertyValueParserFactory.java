package neo.nursery;

/**
 * Creates the {@link PropertyValueParser} the bus expands property values with.
 */
public interface PropertyValueParserFactory {

    PropertyValueParser getPropertyValueParser();
}
