package neo.util.cache;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Category;

/**
 * An item of the cache.
 */
public class CacheItem<K, V> implements Serializable {
	private V object;
	private long lastAccess;
	private long lastUpdate;

	/**
	 * The key stays null when built with the one-argument constructor; debug logs then omit it.
	 */
	K id;

	public static final transient Category LOGGER = Category
			.getInstance(CacheItem.class);

	/**
	 * Constructor.
	 * 
	 * @param object
	 */
	public CacheItem(V object) {
		this.object = object;
		lastUpdate = System.currentTimeMillis();
		// Last access starts at creation time, so an item never read counts as idle since it was
		// added.
		lastAccess = lastUpdate;
	}

	public CacheItem(K id, V object) {
		this(object);
		this.id = id;
	}

	/**
	 * Return the object for this cache item, and set the last access time to
	 * now.
	 * 
	 * @return
	 */
	public V getObject() {
		setLastAccess(System.currentTimeMillis());
		return getObjectDoNotUpdateLastAccess();
	}

	/**
	 * Return the object for this cache item, but don't update the last access
	 * time.
	 * 
	 * @return
	 */
	V getObjectDoNotUpdateLastAccess() {
		return object;
	}

	/**
	 * Sets the last access time of this object to a specified time in
	 * milliseconds.
	 * 
	 * @param lastAccess
	 *            cache last-access time in milliseconds
	 */
	public void setLastAccess(long lastAccess) {
		this.lastAccess = lastAccess;
	}

	/**
	 * Returns the last access time of this object in milliseconds.
	 * 
	 * @return
	 */
	public long getLastAccess() {
		return lastAccess;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	/**
	 * Returns the key of this cache item.
	 * 
	 * @return
	 */
	public K getId() {
		return id;
	}

	public void addedToCache(String cacheType) {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s%s has been added to cache. ",
						object, id == null ? "" : " with key " + id));
			}

			if (object instanceof CacheObjectListener) {
				((CacheObjectListener) object).addedToCache(cacheType);
			}
		} catch (Throwable t) {
			LOGGER.warn("Exception caught when notifying CacheObjectListener", t);
		}
	}

	public void removedFromCache(String cacheType) {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s%s has been removed from cache. ",
						object, id == null ? "" : " with key " + id));
			}

			if (object instanceof CacheObjectListener) {
				((CacheObjectListener) object).removedFromCache(cacheType);
			}
		} catch (Throwable t) {
			LOGGER.warn("Exception caught when notifying CacheObjectListener", t);
		}
	}

	boolean isValid(int pValidSeconds) {
		// -1 means the item never expires
		if (pValidSeconds == -1) {
			return (true);
		}
		long currTime = System.currentTimeMillis();
		// Age counts from the last update, not the last access, so reads never extend a lifetime.
		// The integer division truncates: with 10 seconds, an item 10,999 ms old is still valid
		// and one 11,000 ms old is not.
		if (((currTime - getLastUpdate()) / 1000) > pValidSeconds) {
			return (false);
		}

		return (true);
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this)
				.append("Last access", new Date(getLastAccess()))
				.append("Last update", new Date(getLastUpdate()))
				.append("Cached object", object).toString();
	}
}
