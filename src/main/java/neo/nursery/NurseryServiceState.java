package neo.nursery;

/**
 * Enum to wrap valid states for {@link NurseryService} instances.
 *
 *
 */
enum NurseryServiceState {
    CONSTRUCTED("The service has been constructed"),     // = initial state
    STARTING("The service is starting"),                 // = attempting to start
    RUNNING("The service is running normally"),          // = service started ok
    STOPPING("The service is stopping"),                 // = attempting to stop
    STOPPED("The service has been stopped"),             // = service stopped ok
    IDLE("The service is idling, and may be started later"), // = service wants to run, but can't for now 
    FAILED("The service failed during startup"),         // = service failed during start attempt
    SHUTDOWN_FAILED("The service failed during shutdown"); // = service failed during stop attempt

    private final String description;

    /**
     * Constructor
     * @param pDescription A descriptive name for this state
     */
    NurseryServiceState( String pDescription ) { description = pDescription; }

    /**
     * Return the descriptive name of this state.
     * @return Returns the description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Return the next expected state transition for the current NurseryService state
     * @return The next {@link NurseryServiceState} to go to
     */
    public NurseryServiceState nextState() {
        // The success cycle is CONSTRUCTED, STARTING, RUNNING, STOPPING, STOPPED. FAILED and IDLE
        // retry starting, and SHUTDOWN_FAILED retries stopping.
        if ( this == CONSTRUCTED ) return STARTING;
        if ( this == STARTING ) return RUNNING;
        if ( this == RUNNING ) return STOPPING;
        if ( this == STOPPING ) return STOPPED;
        if ( this == FAILED ) return STARTING;
        if ( this == IDLE ) return STARTING; // service wants to run, but can't for now
        if ( this == SHUTDOWN_FAILED ) return STOPPING;
        // Only STOPPED reaches this line, so a stopped service is next expected to start again.
        return STARTING; // reasonable default for errant services
    }

    /**
     * Return the next expected state transition for the current NurseryService state, allowing a
     * raised Exception to influence the next state.
     * @param pException A raised Exception from a {@link NurseryService#doStartService()} or
     *   a {@link NurseryService#doStopService()} method
     * @return The next {@link NurseryServiceState} to go to
     */
    public NurseryServiceState nextState( Exception pException ) {

        if ( pException == null ) throw new IllegalArgumentException("'null' not allowed");
        // Tested before IllegalStateException. From STARTING this means FAILED, and from any other
        // state it means SHUTDOWN_FAILED.
        if ( pException instanceof IllegalInvocationException ){
            if ( this == STARTING ) return FAILED;
            else return SHUTDOWN_FAILED;
        }
        // Per NurseryService, this signals unmet preconditions rather than a fault. A refused
        // start goes to IDLE, IDLE goes to STOPPING, and any other state, e.g. a refused stop from
        // STOPPING, falls back to RUNNING.
        if ( pException instanceof IllegalStateException ){
            if ( this == STARTING ) return IDLE;      // if starting
            else if ( this == IDLE ) return STOPPING; // if stopping
            else return RUNNING;                      // if running normally
        }

        // Any other exception is a failure of the current attempt: during stopping it gives
        // SHUTDOWN_FAILED, otherwise FAILED.
        if ( this == STOPPING ) return SHUTDOWN_FAILED;
        else return FAILED;
    }
}
