package neo.util.cache;

import neo.util.StatisticsSource;
import neo.util.StatusSource;

public interface Cache<K, V> extends StatisticsSource, StatusSource {

	String getCacheType();

	int getMaxSize();

	int getValidSeconds();

	V getObject(K pKey);

	boolean hasObject(K pKey);

	/**
	 * Adds the value to the cache under the given key.
	 * 
	 * @param pKey
	 * @param pValue
	 */
	void addObject(K pKey, V pValue);

	void expireObject(K pKey);

	void flushCache();

	int getSize();

	Iterable<K> getKeys();

	/**
	 * Entries the filter rejects are removed; accepted ones stay.
	 */
	void remove(CacheFilter<K, V> pFilter);
}
