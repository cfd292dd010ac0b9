package com.drasatia.jmx;

import com.drasatia.util.mbean.DrasatiaMXBean;

/**
 * MXBean interface for a JVMStatusSource that lets other
 * external processes (using JMX) manage the statistics generators who
 * collect information about the JVM.
 *
 */
public interface JVMStatusSourceMXBean extends DrasatiaMXBean {
  public abstract long getUsedMemory();

  public abstract long getUptime();

  /**
   * The one JMX operation; the memory, thread and uptime getters are read-only attributes.
   */
  public abstract void reset();

  public abstract int getNumberOfThreads();

  public abstract long getAllocatedBytes();
}
