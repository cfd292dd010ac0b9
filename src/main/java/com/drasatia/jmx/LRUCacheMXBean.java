package com.drasatia.jmx;

/**
 * MXBean interface for a LRUCache. This interface lets other external
 * processes (using JMX) manage caches.
 *
 */

public interface LRUCacheMXBean extends CacheMXBean {
  /**
   * Together with getThrowCount, this forms a read-write ThrowCount attribute.
   */
  public abstract void setThrowCount(int pCount);

  public abstract int getThrowCount();

}
