package neo.util.cache;

import com.drasatia.jmx.CacheMXBean;
import com.drasatia.jmx.CacheStatisticsSourceMXBean;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import neo.nursery.AbstractNurseryService;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * A cache-delegation pattern non-caching cache-abstraction. Primarily intended
 * for decoupling notions like hits/miss statistics (using <code>CacheStatisticsSource</code> as
 * well as a tenant-specific prefix (cache type) from the cache algorithm.
 * 
 * This cache should therefore act as a factory for cache entries, where each cache entry 
 * is unique for this instance using a combination of the type and this instance as a discriminator.
 * <p/>
 * The default implementation follows the Null-object pattern so that the instance is always consistent/safe. In order
 * to make it functional, it needs to be initialized with a cache instance using
 * <code>setCache(Cache)</code>.
 * 
 * TODO Should also allow super-classing to allow for injection pattern like
 * valueinit
 * 
 */
public class DelegatingCache<K, V> extends AbstractNurseryService implements Cache<K, V>, CacheMXBean,
CacheStatisticsSourceMXBean
{
    public static final String CLASS_VERSION = "$Change$ $DateTime$ $Author$";
    
    /**
     * A Null-safe implementation, used while the service is not running.
     */
    private static final NullCache NULL_CACHE = new NullCache<>();

    /**
     * A wrapper for objects, transports information about 
     * the one asking for this object (type of cache and ID of the instance asking) 
     */
    public static class Key<K>
    {
        public static final String CLASS_VERSION = "$Change$ $DateTime$ $Author$";
        
        private final String type;
        private final K key;
        private final int identity;

        /**
         * The cache type, the wrapped key and the identity hash of the owning DelegatingCache
         * together make an entry unique. Several DelegatingCache instances can therefore share one
         * backing cache without seeing each other's entries.
         */
        public Key(String pCacheType, K pKey, int pIdentifier)
        {
            type=pCacheType;
            key=pKey;
            identity=pIdentifier;
        }

        /**
         * Both seeds given to HashCodeBuilder must be odd. It uses the same three fields as
         * equals, so equal keys hash alike, and a null key is allowed.
         */
        @Override
        public int hashCode()
        {
            return(new HashCodeBuilder(17, 37).
            append(type).
            append(getKey()).
            append(identity).
            toHashCode());
        }

        @Override
        public boolean equals(Object pToCompare)
        {
            if(pToCompare==null) return false;
            if(pToCompare==this) return true;
            // Requires an exact class match, so a subclass of Key never equals a Key, even with
            // the same fields.
            if(pToCompare.getClass()!=getClass()) 
            {
                return(false);
            }

            Key toCompare=(Key)pToCompare;
            return(new EqualsBuilder().
            append(type,toCompare.type).
            append(getKey(),toCompare.getKey()).
            append(identity,toCompare.identity).
            isEquals());
        }
        
        @Override
        public String toString()
        {
            return(new ToStringBuilder(this,ToStringStyle.SIMPLE_STYLE).
            append(type).
            append(getKey()).
            append(identity).
            toString());
        }
        
        public K getKey()
        {
            return key;
        }
    }
    
    /* The value */
    public class Item<V> implements CacheObjectListener
    {
        public static final String CLASS_VERSION = "$Change$ $DateTime$ $Author$";
        
        private final V value;

        /**
         * Each Item reaches the size counter and statistics of the DelegatingCache that created
         * it. The value must not be null, because hashCode and equals dereference it.
         */
        public Item(V pValue)
        {
            value=pValue;
        }
        
        @Override
        public int hashCode()
        {
            return(getValue().hashCode());
        }

        @Override
        public boolean equals(Object pTo)
        {
            return(getValue().equals(pTo instanceof Item ? ((Item) pTo).getValue() : pTo));
        }
        
        
        @Override
        public String toString()
        {
            return(new ToStringBuilder(this).
            append((Object)getValue()).
            toString());
        }
        
        /**
         * Called when the backing cache stores this item. The counters are updated before the
         * value's own listener runs, and a failure there is only logged, so the counters stay in
         * step with the backing cache.
         */
        @Override
        public void addedToCache(String pCacheType)
        {
            size.incrementAndGet();
            getStats().add();

            try
            {
                if(getValue() instanceof CacheObjectListener)
                    ((CacheObjectListener)getValue()).addedToCache(pCacheType);
            }
            catch (Throwable pCaught)
            {
                mLogger.warn("Exception caught when notifying CacheObjectListener",pCaught);
            }
        }

        /**
         * Mirror of addedToCache: decrements first, then forwards to the value if it listens too.
         * Its exceptions are logged, not thrown.
         */
        @Override
        public void removedFromCache(String pCacheType)
        {
            size.decrementAndGet();
            getStats().remove();

            try
            {
                if(getValue() instanceof CacheObjectListener)
                    ((CacheObjectListener)getValue()).removedFromCache(pCacheType);
            }
            catch (Throwable pCaught)
            {
                mLogger.warn("Exception caught when notifying CacheObjectListener",pCaught);
            }
        }

        public V getValue()
        {
            return value;
        }
    }
    
    /**
     * Instance fields are initialised before this body runs, so stats exists here and maxSize is
     * -1. setMaxSize never changes maxSize.
     */
    public DelegatingCache()
    {
        getStats().setSize(getMaxSize());
    }

    /* Injectables */
    private String cacheType;
    
    /**
     * The type of this cache
     * @return the type of this cache
     */
    public String getCacheType()
    {
        return cacheType;
    }

    /**
     * Set the type of this cache.
     * <p/>
     * This method always sets the type of <code>getStats()</code> as well
     * @param pType the type of this cache
     */
    public void setCacheType(String pType)
    {
        // getKey builds every lookup key from this type. Changing it after entries were added
        // leaves those entries unreachable through this instance.
        getStats().setType(pType);
        cacheType=pType;
    }
    
    /**
     * The maximum size of this cache - does not make any sense for this cache.
     */
    private int maxSize=-1; 
    
    /**
     * Ignored: the maximum size belongs to the backing cache.
     */
    public void setMaxSize(int pMaxSize)
    {
        if(mLogger.isDebugEnabled())
            mLogger.debug("Not setting max size, it makes no sense for '"+getClass().getName()+"'!");
    }

    public int getMaxSize()
    {
        return maxSize;
    }
    
    /**
     * The number of seconds elements in this cache stays valid - this cache does 
     * not support this, so this is basically a no-op for this cache
     */
    int validSeconds=-1; 
    
    public void setValidSeconds(int pValidSeconds)
    {
        if(mLogger.isDebugEnabled())
            mLogger.debug("Not setting validateSeconds, it makes no sense for '"+getClass().getName()+"'!");
    }

    public int getValidSeconds()
    {
        return validSeconds;
    }
    
    /* Cache abstraction */
    public V getObject(K pKey)
    {
        // While the service is not running the delegate is the NullCache, so every read counts as
        // a miss. hasObject below records neither a hit nor a miss.
        Item<V> item=getSafeCache().getObject(getKey(pKey));

        if(item==null)
        {
            getStats().miss();
            return(null);
        }

        getStats().hit();
        return(item.getValue());
    }

    public boolean hasObject(K pKey)
    {
        return getSafeCache().hasObject(getKey(pKey));
    }

    public void addObject(K pKey,V pValue)
    {
    	// Each add wraps the value in a fresh Item. Before start or after stop, the NullCache
    	// silently discards the add.
    	getSafeCache().addObject(getKey(pKey),new Item<V>(pValue));
    }

    public void expireObject(K pKey)
    {
        if(mLogger.isDebugEnabled())
            mLogger.debug("expireObject removes "+pKey+" from "+getCacheType()+" cache");

        getSafeCache().expireObject(getKey(pKey));
    }

    /**
     * Unsafe operation on an unknown system in a clustered system
     */
    public void flushCache()
    {
        // Always throws, because other DelegatingCache instances may share the backing cache and a
        // flush would remove their entries too.
        throw new UnsupportedOperationException("Unsafe operation for '"+getClass().getName()+"'!");
    }

    /**
     * Counts items added minus items removed, as reported through the Item callbacks, rather than
     * asking the backing cache.
     */
    private AtomicInteger size=new AtomicInteger();
    private Cache<Key<K>,Item<V>> cache;
    private final CacheStatisticsSource stats=new CacheStatisticsSource();

    public int getSize()
    {
        return(size.get());
    }
    
    /**
     * Builds a new Key on every call. Lookups work because equality rests on type, key and
     * identity, not on the Key instance.
     */
    private Key<K> getKey(K pKey)
    {
        return(new Key<K>(getCacheType(),pKey,System.identityHashCode(this)));
    }

    @Override
    public String toString()
    {
        return("[DelegatingCache (type="+getCacheType()+"): "+getSize()+" items; "+

        "maxSize="+getMaxSize()+"; "+
        "validateSeconds="+getValidSeconds()+"; "+

        getStats().getAdds()+" adds; "+
        getStats().getRemoves()+" removes; "+getStats().getHits()+" hits, "+
        getStats().getMisses()+" misses, "+getStats().getHitRatio()+" hit ratio; "+
        getStats().getExpires()+" expires, "+
        getStats().getPushes()+" pushed out, "+getStats().getClears()+" clears;"+
        "]");
    }

    /**
     * deligate to stats
     */
    @Override
    public Number getStatistic(String pStatisticKey)
    {
        return getStats().getStatistic(pStatisticKey);
    }

    /**
     * deligate to stats
     */
    @Override
    public Set<String> getStatisticKeys()
    {
        return getStats().getStatisticKeys();
    }

    @Override
    public String getReport(String type)
    {
        // first allow the implementation the chance to build the preferred report format
        String report = getStats().getReport(type);
        if (report != null)
        {
            return report;
        // if we're being asked for a human readable report, do that
        } else if ("text/plain".equals(type))
        {
            return this.toString();
        // otherwise we don't know what format is being asked for
        } else
        {
            throw new IllegalArgumentException(String.format("report format %s is unsupported", type));
        }
    }

    /**
     * deligate to stats
     */
    public void reset()
    {
        getStats().reset();
    }

    /**
     * deligate to stats
     */
    public long getHits()
    {
        return getStats().getHits();
    }

    /**
     * deligate to stats
     */
    public long getMisses()
    {
        return getStats().getMisses();
    }

    /**
     * deligate to stats
     */
    public long getExpires()
    {
        return getStats().getExpires();
    }
    
    /**
     * deligate to stats
     */
    public long getPushes()
    {
        return getStats().getPushes();
    }

    /**
     * deligate to stats
     */
    public long getAdds()
    {
        return getStats().getAdds();
    }

    /**
     * deligate to stats
     */
    public long getClears()
    {
        return getStats().getClears();
    }

    /**
     * deligate to stats
     */
    public long getRemoves()
    {
        return getStats().getRemoves();
    }

    /**
     * deligate to stats
     */
    public long getLastThrow()
    {
        return getStats().getLastThrow();
    }

    /**
     * deligate to stats
     */
    public long getAges()
    {
        return getStats().getAges();
    }

    /**
     * deligate to stats
     */
    public long getTotalTime()
    {
        return getStats().getTotalTime();
    }

    /**
     * deligate to stats
     */
    public double getHitRatio()
    {
        return getStats().getHitRatio();
    }

    /**
     * deligate to stats
     */
    public long getAverageIdleTimeWhenThrown()
    {
        return getStats().getAverageIdleTimeWhenThrown();
    }

    /**
     * deligate to stats
     */
    public long getAverageIdleTimeSinceLastThrow()
    {
        return getStats().getAverageIdleTimeSinceLastThrow();
    }

    /**
     * deligate to stats
     */
    public long getTimeSinceLastThrow()
    {
        return getStats().getTimeSinceLastThrow();
    }

    @Override
    protected void startService()
    throws IllegalStateException, IllegalArgumentException, Exception
    {
        // Both must be set before the service runs. Since getSafeCache hands out the delegate only
        // while running, it is non-null there unless setCache replaces it later.
        validateNotNull(getCacheType(),"Cache Type is not set!");
        validateNotNull(getCache(),"The cache to delegate to is not set!");
    }

    @Override
    protected void stopService()
    throws IllegalStateException, Exception
    {
    }

    /**
     * Setter for the cache to delegate the real impl to. 
     * 
     * @param pCache the cache to delegate to
     */
    public void setCache(Cache<Key<K>,Item<V>> pCache)
    {
        cache=pCache;
    }

    /**
     * Getter for the cache to delegate to
     * @see #setCache(Cache)
     * @return the cache.
     */
    public Cache<Key<K>,Item<V>> getCache()
    {
        return cache;
    }
    
    /**
     * Only retrieve the cache if the service is running
     * 
     * @return the safe cache.
     * @see #isServiceRunning()
     */
    Cache<Key<K>,Item<V>> getSafeCache()
    {
        // While not running, all instances share one static NullCache. Reads miss and writes are
        // dropped instead of reaching a delegate that may not be set.
        if(isServiceRunning())
        {
            return cache;
        }
        return NULL_CACHE;
    }

    public void remove(CacheFilter<K, V> pFilter)
    {
        throw new UnsupportedOperationException("getKeys is not supported");
    }

    /**
     * The backing cache is keyed by wrapped Key objects, possibly mixed with other instances'
     * entries, so plain keys cannot be listed.
     */
    public Iterable<K> getKeys()
    {
        throw new UnsupportedOperationException("getKeys is not supported");
    }
    
    CacheStatisticsSource getStats()
    {
        return stats;
    }
}
