package com.drasatia.jmx;

import com.drasatia.util.mbean.DrasatiaMXBean;

/**
 * Allows users who implement the
 * com.drasatia.util.caching.CacheStatisticsSource to manage the
 * statistics using JMX. Will typically be used to reset the different
 * values and start over as if the VM had just been started.
 *
 */
public interface CacheStatisticsSourceMXBean extends DrasatiaMXBean {
  public abstract long getHits();

  public abstract long getMisses();

  public abstract long getExpires();

  public abstract long getPushes();

  public abstract long getAdds();

  public abstract long getClears();

  public abstract long getRemoves();

  public abstract long getLastThrow();

  public abstract long getAges();

  public abstract long getTotalTime();

  public abstract double getHitRatio();

  public abstract long getAverageIdleTimeWhenThrown();

  public abstract long getAverageIdleTimeSinceLastThrow();

  public abstract long getTimeSinceLastThrow();

  /**
   * The only operation here; every getter above is a read-only JMX attribute, and the counts start
   * over from the last reset.
   */
  public abstract void reset();

}
