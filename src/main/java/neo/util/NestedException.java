package neo.util;

/**
 * An unchecked exception wrapping the failure that caused it.
 */
public class NestedException extends RuntimeException {

    public NestedException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
