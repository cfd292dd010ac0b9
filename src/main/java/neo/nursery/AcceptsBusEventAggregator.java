package neo.nursery;

/**
 * Implemented by parts of the bus that report events to a {@link BusEventAggregator}.
 */
public interface AcceptsBusEventAggregator {

    void setBusEventAggregator(BusEventAggregator pBusEventAggregator);
}
