package neo.nursery;

/**
 * Gives a parser that expands <code>{key}</code> references in property values.
 */
public class PropertyValueParserFactoryImpl implements PropertyValueParserFactory {

    @Override
    public PropertyValueParser getPropertyValueParser() {
        return ExpandingPropertyValue::new;
    }
}
