package neo.util.stream;

/**
 * Thrown when a stream validator rejects a resource.
 */
public class ValidationException extends Exception {

    public ValidationException(String pMessage) {
        super(pMessage);
    }
}
