package neo.nursery;

/**
 * NewInstanceStrategy variants interface.
 * 
 */
interface NewInstanceStrategy {
    
    /**
     * Creates new instances.  Implementors call methods on the
     * given Class (e.g. <code>newInstance()</code>. Subclasses provide 
     * specific strategies for creating new objects.  This is provided 
     * to allow the user some control over the instantiation process, 
     * to deal with things like null-arg constructors or private 
     * constructors.
     * 
     * @param pClass The {@link java.lang.Class class} to create a new 
     * instance of.
     * @return New instance of the Class
    */
    Object newInstance( String pName, BusEventAggregator pBusEventAggregator, Class pClass) throws Exception;
}
