package com.drasatia.services;

import neo.nursery.AbstractNurseryService;
import neo.util.Mutex;
import neo.util.cache.Cache;

import org.apache.commons.lang.Validate;

/**
 * <code>SelfPopulatingCacheManager</code> class that abstracts detail of how
 * and when objects are inserted into the cache.
 * 
 * Subclass this and implement <code>load</code> to supply objects that are
 * missing from the cache.
 * 
 */
public abstract class SelfPopulatingCacheManager<K, V> extends
    AbstractNurseryService {

  private Mutex mMutex;

  private Cache<K, V> mCache;

  public Cache<K, V> getCache() {
    return mCache;
  }

  public void setCache(Cache<K, V> pCache) {
    this.mCache = pCache;
  }

  protected void startService() throws Exception {
    Validate.notNull(getCache(), "Cache not set");
    mMutex = new Mutex();
  }

  protected void stopService() throws Exception {
    mMutex = null;
  }

  /**
   * The lock is taken only on a miss, so hits never wait; the mutex exists only between start and
   * stop.
   */
  final public V get(K pKey) throws Exception {
    V v = getCache().getObject(pKey);
    if (v == null) {
      try {
        // The finally releases the lock even when load throws, and in that case nothing is added
        // to the cache.
        mMutex.aquire(pKey);
        // Check again, another thread may have loaded it meanwhile.
        v = getCache().getObject(pKey);
        if (v == null) {
          v = load(pKey);
          getCache().addObject(pKey, v);
        }
      } finally {
        mMutex.release(pKey);
      }

    }

    return v;
  }

  abstract protected V load(K pKey) throws Exception;
}
