package neo.util.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.Map;

/**
 * Throws away the least recently used elements when the maximum size is reached.
 * 
 *  {@link CacheBuilder} is used for evicting elements
 */
public class LRUCache<K,V> extends SimpleCache<K,V>
{
    private com.google.common.cache.Cache<K,CacheItem<K,V>> mCache;
    
    public LRUCache()
    {
    }

    public LRUCache(int pMaxSize)
    {
        super(pMaxSize);
    }
    
    @Override
    protected void startService() throws Exception
    {
        super.startService();
        // Built here because maxSize may be set after construction, so mCache is null until
        // startService. A maxSize of 0 or less leaves the cache unbounded.
        CacheBuilder builder = CacheBuilder.newBuilder();
        if(getMaxSize()>0)
        {
            builder.maximumSize(getMaxSize());
        }
        builder.removalListener(new RemovalListener<K,V>()
        {
            public void onRemoval(RemovalNotification notification)
            {
                // Only size evictions reach onRemoval. For explicit removals and replacements by
                // put, the old item is returned to the caller through expireImpl, flushImpl or
                // addImpl instead.
                if(notification.getCause().equals(RemovalCause.SIZE))
                {
                    LRUCache.this.onRemoval((CacheItem)notification.getValue());
                }
            }
            
        });
        mCache=builder.build();
    }
    
    @Override
    protected void stopService() throws Exception
    {
    }

    @Override
    CacheItem<K,V> getImpl(K pKey)
    {
        /*
         * When asking the guava cache for an item, it will reset its internal let-eviction-date.
         */
        return mCache.getIfPresent(pKey);
    }

    @Override
    CacheItem<K,V> addImpl(K pKey,CacheItem<K,V> pValue)
    {
        // since the guava cache may throw old elements away when full, onRemoval will be called
        // through the removal listener from put()
        return mCache.asMap().put(pKey,pValue);
    }

    @Override
    CacheItem<K,V> expireImpl(K pKey)
    {
        return mCache.asMap().remove(pKey);
    }

    @Override
    public Iterable<K> getKeys()
    {
        // A live view of the Guava map, not a copy.
        return mCache.asMap().keySet();
    }

    @Override
    public Map<K,CacheItem<K,V>> getCacheItems()
    {
        return mCache.asMap();
    }


    @Override
    CacheItem<K,V> flushImpl(K pKey)
    {
        return mCache.asMap().remove(pKey);
    }

    @Override
    public int getSize()
    {
        return (int)mCache.size();
    }
}
