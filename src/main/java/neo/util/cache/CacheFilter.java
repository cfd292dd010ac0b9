package neo.util.cache;

/**
 * A cache-filter is used to determine if a certain cached object should be
 * kept; objects that are not accepted are removed.
 * 
 */
public interface CacheFilter<K, V> {

    /**
     * 
     * @param pId The key of the object in the cache.
     * @param pCacheObject The object in the cache.
     * @return true if the object should stay in the cache.
     */
    boolean accept(K pId, V pCacheObject);
}
