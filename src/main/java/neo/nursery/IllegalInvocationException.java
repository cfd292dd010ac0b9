package neo.nursery;

/**
 * Thrown by a service that was called in a way it does not allow; a start that throws it fails.
 */
public class IllegalInvocationException extends IllegalStateException {

    public IllegalInvocationException(String pMessage) {
        super(pMessage);
    }
}
