package neo.nursery;

/**
 * Thrown when looking up a component leads back to a component that is still being created.
 */
public class RecursiveBusException extends BusException {

    public RecursiveBusException(String pMessage) {
        super(pMessage);
    }
}
