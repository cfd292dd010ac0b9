package com.drasatia.jmx;

import com.drasatia.util.mbean.DrasatiaMXBean;

/**
 * MXBean interface for a Cache. This interface lets other external
 * processes (using JMX) manage caches.
 *
 */
public interface CacheMXBean extends DrasatiaMXBean {
  /**
   * Each getter and setter pair becomes a read-write JMX attribute; flushCache is exposed as an
   * operation.
   */
  public abstract void setMaxSize(int pSize);

  public abstract int getMaxSize();

  public abstract void setValidSeconds(int pSeconds);

  public abstract int getValidSeconds();

  public abstract void flushCache();

  public abstract String getCacheType();
}
