package neo.nursery;

/**
 * Thrown when the bus cannot create, configure or find a component.
 */
public class BusException extends Exception {

    public BusException() {
        super();
    }

    public BusException(String pMessage) {
        super(pMessage);
    }

    public BusException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
