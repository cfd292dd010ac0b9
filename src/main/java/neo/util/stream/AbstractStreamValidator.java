package neo.util.stream;

import java.io.InputStream;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Abstract super class for stream validators. Try to handle the case where we
 * should validate, but accept the data.
 */
public abstract class AbstractStreamValidator implements StreamValidator.Validator
{
    private String mPathExpression;
    private String mMimeType;

    /**
     * Is this service enabled? Implementations should treat the case where
     * this service isn't enabled as a pass through method.
     */
    protected boolean mServiceEnabled = true;
    protected Logger mLogger = Logger.getLogger(getClass());
    private String mResourceType;


    public void setMimeType(String pMimeType)
    {
        mMimeType = pMimeType;
    }

    public String getMimeType()
    {
        return mMimeType;
    }

    public void setPathExpression(String pPathExpression)
    {
        mPathExpression = pPathExpression;
    }

    public String getPathExpression()
    {
        return mPathExpression;
    }

    public String getResourceType()
    {
        return mResourceType;
    }


    public void setResourceType(String pResourceType)
    {
        mResourceType = pResourceType;
    }

    public void setServiceEnabled(boolean pServiceEnabled)
    {
        mServiceEnabled = pServiceEnabled;
    }

    public boolean getServiceEnabled()
    {
        return mServiceEnabled;
    }

    public final InputStream validate(String pResourceName, Map<String, String> pTemplateMap, InputStream pInputStream) throws ValidationException
    {
        // A disabled service passes the stream through.
        InputStream inputStream = pInputStream;
        if (getServiceEnabled())
        {
            inputStream = doValidate(pResourceName, pTemplateMap, pInputStream);
        }
        return inputStream;
    }


    /**
     * Override this to actually do the work.
     * @param pResourceName The name of the resource being validated.
     * @param pTemplateMap The transformer template map assocaited with this resource.
     * @param pInputStream The resource data.
     * @return An input stream that should stand in place of the origial input stream.
     * @throws ValidationException If the resource is rejected and transformation should be halted.
     */
    public abstract InputStream doValidate(String pResourceName, Map<String, String> pTemplateMap, InputStream pInputStream)
            throws ValidationException;
}
