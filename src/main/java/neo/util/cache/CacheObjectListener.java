package neo.util.cache;

/**
 * This interface provides the ability to have events triggered
 * when an object is registered or removed from a cache.
 *
 */
public interface CacheObjectListener {
	
	/**
	 * Called via CacheItem, which logs and swallows any exception thrown here.
	 */
	public void addedToCache(String pCacheType);
	
	public void removedFromCache(String pCacheType);
}
