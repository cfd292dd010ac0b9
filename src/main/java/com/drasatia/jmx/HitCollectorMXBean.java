package com.drasatia.jmx;

import com.drasatia.util.mbean.DrasatiaMXBean;

/**
 * MXBean interface for a HitCollector. This interface lets other
 * external processes (using JMX) manage the HitCollectors who collect
 * information about a target.
 *
 */
public interface HitCollectorMXBean extends DrasatiaMXBean {
  /**
   * Exposed as a JMX operation; all the getters, including getLastReset, are read-only attributes.
   */
  public abstract void reset();

  public abstract int getHits();

  public abstract int getMisses();

  public abstract int getTotalHits();

  public abstract int getTotalMisses();

  public abstract long getAggregatedDuration();

  public abstract long getDuration();

  public abstract long getMaxDuration();

  public abstract float getLastLoad();

  public abstract long getLastReset();
}
