package neo.nursery;

/**
 * NewInstanceTechnique variants interface.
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
     * @param daClass The {@link java.lang.Class class} to create a new 
     * instance of.
     * @return New instance of the Class
    */
    Object newInstance( String busId, BusEventAggregator pBusEventAggregator, Class daClass) throws Exception;
}
