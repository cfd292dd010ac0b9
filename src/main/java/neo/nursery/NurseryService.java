package neo.nursery;

/**
 * Lifecycle implementation for services.
 * Recommended pattern to implement this interface is for implementors to provide public 
 * <code>start()</code> and <code>stop()</code> methods; 
 * in the public <code>start()</code> method, first check the internal properties of the 
 * implementing class for sanity, error out if it is bogus, and if valid then call a 
 * protected or private method that actually performs the mechanics of starting the service. 
 * Generally this isn't required if the class has a standard simple name-and-value property
 * setter/getter configuration (say), but this does allow for complex interlinked settings to be
 * checked before starting begins. Similarly for a public <code>stop()</code> method - at the 
 * very least implement a <code>stop()</code> method to wrap the protected or private 
 * <code>doStop()</code> call, otherwise the control flow will be this: 
 * <p>
 *     calling code -> Nursery -> doStartService() etc...
 * </p>
 * versus this which is better:
 * <p>
 *     calling code -> public start() -> Nursery -> private or protected start()
 * </p>
 * <p>
 * The aim of all this is to reassure the calling code that the service is
 * running a state consistent with the calling code's ideas, and if not, then to throw 
 * an exception to signal that starting was unsuccessful. This is especially useful for long-running and/or
 * complex startups that need some initial preparation and after-startup configuration, or for services that must be started
 * in a specific sequence. It can also be used (if only in a half-hearted way) to try to protect the calling code from
 * race conditions in complex services that have multiple external interfaces. Obviously if the calling code is using other
 * means to start and stop the service, then protection from race conditions would have to be managed there.
 * </p>
 * 
 */
public interface NurseryService {
    
    /**
     * Perform any startup necessary.
     * @throws Exception If the service has had any internal problems doing any startup necessary.  
     * Throw {@link IllegalStateException} if the service is internally happy and knows it, but
     * available preconditions for running it haven't occurred (yet).  
     * Types other than {@link IllegalStateException} would generally indicate internal, more permanent problems.
    */
    void doStartService() throws Exception;
    
    /**
     * Perform any shutdown necessary.
     * @throws Exception If the service has had any internal problems doing any shutdown necessary. 
     * Throw {@link IllegalStateException} if the service is internally happy and knows it, but needs to stay 
     * dormant for a while (e.g. until another event occurs).  Types other than {@link IllegalStateException} would 
     * generally indicate internal problems.
     */
    void doStopService() throws Exception;
}
