package com.drasatia.util.mbean;

/**
 * Parent MXBean interface for all Drasatia interfaces to be managed by JMX.
 * 
 */
public interface DrasatiaMXBean {

}
