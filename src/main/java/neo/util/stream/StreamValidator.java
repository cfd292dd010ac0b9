package neo.util.stream;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Holds a collection of Validators, for testing that a resource is ok for the transformation pipeline.
 *
 */
public final class StreamValidator
{
    private final Logger mLogger = Logger.getLogger(getClass());

    private Map mValidators = new TreeMap();
    private boolean mAllowUnknowns;



    /**
     * Adds a new Validator.
     * @param pName The name of the validator. Validators are always searched for in name order, and the first one that matches is used.
     * @param pValidator  A Validator that this Validator will consult to accept or reject data.
     */
    public void addValidator(String pName, Validator pValidator)
    {
        mValidators.put(pName, pValidator);
        mLogger.debug("Adding validator " + pName);
    }


    /**
     * Pass the input through the chain, with additional validation from this element.
     *
     * @param pResourceName the name of the resource to determine the type of
     * @param pTemplateMap The Transformer Template Map associated with this resource.
     * @param pInputStream The resource to validate.
     *
     * @return An input stream.
     * @throws ValidationException If the resource cannot be accepted.
     */
    public InputStream validate(String pResourceName, Map<String, String> pTemplateMap, InputStream pInputStream)
            throws ValidationException
    {

        Validator validator = getValidatorFor(pResourceName);
        if (validator == null)
        {
            if (getAllowUnknowns())
            {
                return pInputStream;
            } else
            {
                throw new ValidationException("The resource type " + pResourceName + " is not known to the system.");
            }
        } else
        {
            return validator.validate(pResourceName, pTemplateMap, pInputStream);
        }
    }


    /**
     * Get the Validator for a request. Validators are checked in ascending
     * name order, and the first one whose path expression matches is used.
     *
     * @param pResourceName The name of the resource to get validator for
     * @return The Validator for this request.
     */
    public Validator getValidatorFor(String pResourceName)
    {
        Iterator i = mValidators.keySet().iterator();
        while (i.hasNext())
        {
            Object name = i.next();
            Validator validator = (Validator) mValidators.get(name);

            Pattern pattern = Pattern.compile(validator.getPathExpression());
            Matcher matcher = pattern.matcher(pResourceName);


            if (matcher.matches())
            {
                mLogger.debug("Found validator " + name);
                return validator;
            }
        }

        // Fall through for if there is none.
        return null;
    }


    /**
     * Should we allow unknowns?
     * @param pAllowUnknowns If true, unknown resources are passed through unchanged.

     If false (which is the default), a ValidationException is thrown.
     */
    public void setAllowUnknowns(boolean pAllowUnknowns)
    {
        mAllowUnknowns = pAllowUnknowns;
    }

    public boolean getAllowUnknowns()
    {
        return mAllowUnknowns;
    }


    public interface Validator
    {
        /**
         * Validate a resource, and return an InputStream to be used further
         * down the stream.
         *
         * @param pResourceName  The identifier for the input stream.
         * @param pTemplateMap   Template map of values to parameterise the validator
         *
         * @param pInputStream An InputStream that contains the data.
         * @return A new stream that may be the same as the old one but could be different.
         * @throws ValidationException Thrown if the source is rejected.
         */
        InputStream validate(String pResourceName, Map<String, String> pTemplateMap, InputStream pInputStream)
                throws ValidationException;

        /**
         * Typical mime types for this data (slash separated).
         * @return Typical mime types for this data.
         */
        String getMimeType();

        /**
         * What type of data are we anticipating?
         * @return What type of data are we anticipating?
         */
        String getResourceType();


        /**
         * @return A regular expression describing the names of paths that this validator can be used on.
         */
        String getPathExpression();
    }


    /**
     * Get the resource type name for this resource.
     * @param pResourceName The name of the resource being searched for.
     * @return The name for the resource type, or null if the resource type
     * is unknown and we're not allowing unknowns
     */
    public String getTypeNameFor(String pResourceName)
    {
        Validator v = getValidatorFor(pResourceName);
        if (v != null)
        {
            // This validator is not null so return what it Says.
            return v.getResourceType();
        } else if (getAllowUnknowns())
        {
            return "unknown";
        } else
        {
            return null;
        }
    }
}
