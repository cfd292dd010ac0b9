/*
 * Creates an instance through the class's no-argument constructor, even a private one, after
 * reporting the call to the aggregator.
 */
package neo.nursery;

import java.lang.reflect.Constructor;

/**
 * NewInstanceStrategy that accesses private elements of constructors.
 * 
 */
class PrivateConstructorStrategy implements NewInstanceStrategy {
    
    @Override
    public Object newInstance( String name, BusEventAggregator pBusEventAggregator, Class pClass ) throws Exception{
        // A null aggregator fails here before the lookup, and the report is sent even if no such
        // constructor exists.
        pBusEventAggregator.privateConstructorCalled(name, pClass.getName());
        Constructor constructor = pClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
