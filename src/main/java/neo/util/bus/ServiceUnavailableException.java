package neo.util.bus;

/**
 * Exception that is thrown when a service is unavailable.
 */
public class ServiceUnavailableException extends Exception
{
    /**
     * Construct a new exception without a message.
     */
    public ServiceUnavailableException()
    {
        // SynchronousCall.execute throws this when no response arrives within the requested
        // timeout.
        super();
    }
    
    /**
     * Construct a new exception.
     * @param pMessage Message.
     */
    public ServiceUnavailableException(String pMessage)
    {
        super(pMessage);
    }
}
