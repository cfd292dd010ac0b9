/*
 * Keeps a raw property string and expands {key} references in it on demand, using the component's
 * own properties as the configurator returns them at that moment. getValue and getObject give the
 * raw text, while getExpandedValue and getExpandedObject give the expanded text. Expansion makes a
 * single pass, so a replacement that itself contains a reference is not expanded again.
 */
package neo.nursery;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A property value in which each <code>{key}</code> is replaced by that key of the same
 * component's properties. A reference that cannot be resolved stays exactly as written.
 */
class ExpandingPropertyValue extends PropertyValueAbstractImpl {

    /**
     * Group 1 is the non-empty text between braces, with no braces inside. For example, in
     * "{a{b}}" only "{b}" matches, and "{}" never matches.
     */
    private static final Pattern REFERENCE = Pattern.compile("\\{([^{}]+)\\}");

    private final String mComponentName;
    private final Configurator mConfigurator;

    ExpandingPropertyValue(String pComponentName, String pValue, Configurator pConfigurator) throws BusException {
        super(pValue);
        mComponentName = pComponentName;
        mConfigurator = pConfigurator;
    }

    @Override
    public Object getExpandedObject() throws BusException {
        return getExpandedValue();
    }

    @Override
    public Object getObject() throws BusException {
        return getValue();
    }

    @Override
    public String getValue() throws BusException {
        return getUnparsedValue();
    }

    @Override
    public String getExpandedValue() throws BusException {
        final String value = getUnparsedValue();
        final Matcher matcher = REFERENCE.matcher(value);
        // A value without references is returned as it is, and the configurator is never asked.
        if (!matcher.find()) {
            return value;
        }
        final Properties properties = mConfigurator.getPropertiesFor(mComponentName);
        final StringBuffer result = new StringBuffer();
        do {
            // The whole match is the default. For example, "host:{port}" with port=8080 becomes
            // "host:8080", while a missing port leaves "host:{port}" unchanged.
            final String replacement = properties.getProperty(matcher.group(1), matcher.group());
            // quoteReplacement makes "$" and "\" in a property value literal instead of group
            // references or escapes.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        } while (matcher.find());
        matcher.appendTail(result);
        return result.toString();
    }

    @Override
    public boolean isMeaningless() throws BusException {
        // An empty or whitespace-only raw value counts as meaningless.
        return getUnparsedValue().trim().length() == 0;
    }
}
