/*
 * Stores nothing: every lookup, add, expire and flush hook returns null, the key list is empty and
 * the size is zero, so a caller such as DelegatingCache, while its service is stopped, sees only
 * misses.
 */
package neo.util.cache;

import java.util.Collections;

/**
 * A cache that never stores anything.
 */
public class NullCache<K, V> extends AbstractCache<K, V>
{
    @Override
    CacheItem<K, V> getImpl(Object pKey)
    {
        return null;
    }

    @Override
    CacheItem<K, V> addImpl(K pKey, CacheItem<K, V> pValue)
    {
        return null;
    }

    @Override
    CacheItem<K, V> expireImpl(K pKey)
    {
        return null;
    }

    @Override
    public Iterable<K> getKeys()
    {
        return Collections.emptyList();
    }

    @Override
    CacheItem<K, V> flushImpl(K pKey)
    {
        return null;
    }

    @Override
    public int getSize()
    {
        return 0;
    }
}
