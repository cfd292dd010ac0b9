/*
 * Keeps items in a concurrent hash map with no ordering, and subclasses supply other storage or
 * eviction. When a positive max size is reached, an add first calls makeRoomForNewEntries, which
 * DeprecatedLRUCache overrides.
 */
package neo.util.cache;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleCache<K,V> extends AbstractCache<K,V>
{
    Map<K,CacheItem<K,V>> cachedItems=new ConcurrentHashMap<K,CacheItem<K,V>>();

    public SimpleCache()
    {
    }
    
    public SimpleCache(int pMaxSize)
    {
        super(pMaxSize);
    }

    @Override
    CacheItem<K,V> getImpl(K pKey)
    {
        return cachedItems.get(pKey);
    }

    @Override
    CacheItem<K,V> addImpl(K pKey,CacheItem<K,V> pValue)
    {
        // A max size of zero or below means unbounded, so no eviction is tried.
        if(getMaxSize()>0)
        {
            if(cachedItems.size()>=getMaxSize())
            {
                makeRoomForNewEntries();
            }
        }
        
        // Returns the item this key held before, or null; replacing an existing key in a full map
        // still evicts an entry first.
        return cachedItems.put(pKey,pValue);
    }

    /**
     * @todo optimization in computation
     */
    void makeRoomForNewEntries()
    {
        Iterator<CacheItem<K,V>> it=cachedItems.values().iterator();
        CacheItem<K,V> oldItem=null;

        // Map iteration order is unspecified, so the evicted item is arbitrary rather than the
        // oldest, and onRemoval runs after the map removal.
        if(it.hasNext())
        {
            oldItem=it.next();
            it.remove();
            onRemoval(oldItem);
        }
    }

    @Override
    CacheItem<K,V> expireImpl(K pKey)
    {
        return cachedItems.remove(pKey);
    }

    @Deprecated
    public Map<K,CacheItem<K,V>> getCacheItems()
    {
        return cachedItems;
    }

    @Override
    public Iterable<K> getKeys()
    {
        return cachedItems.keySet();
    }

    @Override
    CacheItem<K,V> flushImpl(K pKey)
    {
        /* Callbacks are handled by flush - just remove the item here */
        return(cachedItems.remove(pKey));
    }

    @Override
    public int getSize()
    {
        return(cachedItems.size());
    }
}
