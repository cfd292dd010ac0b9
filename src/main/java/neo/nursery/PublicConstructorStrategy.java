package neo.nursery;

/**
 * NewInstanceStrategy that calls the public no-arg constructor.
 */
class PublicConstructorStrategy implements NewInstanceStrategy {

    @Override
    public Object newInstance(String pName, BusEventAggregator pBusEventAggregator, Class pClass) throws Exception {
        return pClass.getConstructor().newInstance();
    }
}
