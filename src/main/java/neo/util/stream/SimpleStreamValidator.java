package neo.util.stream;

import java.io.InputStream;
import java.util.Map;

/**
 * Accepts any data and passes the stream through unchanged.
 */
public class SimpleStreamValidator extends AbstractStreamValidator
{
    /**
     * Constructor.
     */
    public SimpleStreamValidator()
    {
        // Nothing to do.
    }

    public InputStream doValidate(String pResourceName, Map<String, String> pTemplateMap, InputStream pInputStream)
            throws ValidationException
    {
        // All well and good.
        return pInputStream;
    }

}
