/*
 * Obtains an instance by reflectively calling the class's public no-argument getInstance method,
 * and refuses it when that method is not static.
 */
package neo.nursery;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * NewInstanceStrategy that calls a public static getInstance() method.
 */
class GetInstanceStrategy implements NewInstanceStrategy {

    @Override
    public Object newInstance(String pName, BusEventAggregator pBusEventAggregator, Class pClass) throws Exception {
        // getMethod finds only public methods, inherited ones included, and throws
        // NoSuchMethodException when there is none.
        final Method method = pClass.getMethod("getInstance");
        if (!Modifier.isStatic(method.getModifiers())) {
            throw new NoSuchMethodException(pClass.getName() + ".getInstance() is not static");
        }
        // A null receiver is enough because the method was checked to be static.
        return method.invoke(null);
    }
}
