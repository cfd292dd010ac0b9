/*
 * Provides the shared read, add, expire and flush logic for caches whose storage lives in
 * subclasses. Subclasses supply the getImpl, addImpl, expireImpl and flushImpl hooks, and each
 * returns the CacheItem it found or removed, or null. The public operations wrap values in
 * CacheItem, judge validity by age against mValidSeconds, call addedToCache or removedFromCache
 * when items enter or leave, and count events in the shared mStatistics object. The statistic
 * getters and report methods only forward to that object, and nothing in this class clears its
 * counters except reset.
 */
package neo.util.cache;

import com.drasatia.jmx.CacheMXBean;
import com.drasatia.jmx.CacheStatisticsSourceMXBean;

import java.util.Set;

import neo.nursery.AbstractNurseryService;
import neo.util.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Base cache that wraps every stored value in a {@link CacheItem} and keeps
 * hit, miss and eviction statistics. Subclasses decide how items are stored.
 */
public abstract class AbstractCache<K, V> extends AbstractNurseryService implements Cache<K, V>,
        CacheMXBean, CacheStatisticsSourceMXBean {

    private String mCacheType;

    private int mMaxSize;

    /**
     * The default -1 makes isValid accept items of any age. Any other value is a limit in whole
     * seconds since the item was created in addObject, not since it was last read.
     */
    private int mValidSeconds = -1;

    /**
     * Package-private, so code in this package can record pushes and ages directly; onRemoval also
     * writes here.
     */
    final CacheStatisticsSource mStatistics = new CacheStatisticsSource();

    public AbstractCache() {
        super();
    }

    public AbstractCache(final int pMaxSize) {
        super();
        // Only stores the limit. Unlike setMaxSize it does not pass the limit to mStatistics, so
        // the size statistic stays -1 until setMaxSize is called.
        mMaxSize = pMaxSize;
    }

    /**
     * Empty lifecycle hooks: this level needs no setup or teardown.
     */
    protected void startService() throws Exception {
    }

    protected void stopService() throws Exception {
    }

    /**
     * Like this we make it NOT overriding.
     */
    @Override
    public final String getCacheType() {
        return (mCacheType);
    }

    /**
     * Like this we make it NOT overriding.
     */
    @Override
    public final int getMaxSize() {
        return (mMaxSize);
    }

    /**
     * Like this we make it NOT overriding.
     */
    @Override
    public final int getValidSeconds() {
        return (mValidSeconds);
    }

    /**
     * Counts exactly one hit or one miss per call. An expired item is removed through expireImpl,
     * counted as an expire plus a miss (not as a remove) and notified. With mValidSeconds 60, an
     * item stored 61.5 s ago gives 61 > 60 and is expired, while one stored 60.9 s ago gives 60
     * and is still served.
     */
    @Override
    public final V getObject(K pKey) {
        V result = null;
        CacheItem<K, V> object = getImpl(pKey);

        if (object == null) {
            mStatistics.miss();
        } else if (object.isValid(mValidSeconds)) {
            mStatistics.hit();
            // Reading through getObject stamps the item's last access time, which onRemoval later
            // uses to measure idle time.
            result = object.getObject();
        } else {
            // The return value of expireImpl is not used; the item already obtained from getImpl
            // is the one notified.
            expireImpl(pKey);
            mStatistics.expire();
            mStatistics.miss();
            object.removedFromCache(getCacheType());
        }

        return result;
    }

    /**
     * This differs from the getObject method only in that it does not alter the
     * hit and miss statistic and does not return the found object.
     * 
     * @param pKey
     * @return
     */
    @Override
    public final boolean hasObject(K pKey) {
        // Applies the same validity test as getObject but neither expires a stale item nor counts
        // anything. A false result can therefore leave the item stored until getObject or
        // expireObject removes it.
        final CacheItem<K, V> object = getImpl(pKey);
        return (object != null && object.isValid(mValidSeconds));
    }

    /**
     * @param pKey
     * @return The cache item associated with the key, or null if the object
     *         isn't stored.
     */
    abstract CacheItem<K, V> getImpl(K pKey);

    /**
     * Counts an add before storing, even when the key is already present. When addImpl reports a
     * replaced item, that item is told of its removal before the new one is told of its addition,
     * and the replacement counts no remove.
     */
    public final void addObject(K pKey, V pValue) {
        mStatistics.add();
        CacheItem<K, V> item = new CacheItem<K, V>(pKey, pValue);
        CacheItem<K, V> old = addImpl(pKey, item);
        if (old != null) {
            old.removedFromCache(getCacheType());
        }

        item.addedToCache(getCacheType());

    }

    /**
     * Add the object to the cache using the id specified.
     * 
     * @param pKey
     * @param pItem
     * @return the item previously stored under the key, or null if there was none.
     */
    abstract CacheItem<K, V> addImpl(K pKey, CacheItem<K, V> pItem);

    /**
     * Counts a remove and notifies only when expireImpl actually removed something, so expiring an
     * absent key changes no statistic.
     */
    public final void expireObject(K pKey) {
        CacheItem<K, V> item = expireImpl(pKey);
        if (item != null) {
            mStatistics.remove();
            item.removedFromCache(getCacheType());
        }
    }

    abstract CacheItem<K, V> expireImpl(K pKey);

    public final void flushCache() {
        // The warning is always logged, whatever the logging level.
        mLogger
                .warn("A flushing of the "
                        + getCacheType()
                        + " cache was requested. This will affect performance. Set the logging level to DEBUG if the flush-cache operation was not intended");

        if (mLogger.isDebugEnabled()) {
            // The exception is created only to carry the caller's stack into the debug log and is
            // never thrown.
            mLogger.debug("Flushing cache on behalf of: \n", new RuntimeException(
                    "Warning: The cache will be flushed"));
        }

        flushImpl();
    }

    /**
     * Removes keys one at a time through flushImpl(key), notifying each removed item and counting
     * one clear per item. Flushing 5 stored items adds 5 to clears; keys for which flushImpl
     * returns null are skipped without counting.
     */
    void flushImpl() {
        for (K key : getKeys()) {
            CacheItem<K, V> item = flushImpl(key);
            if (item != null) {
                item.removedFromCache(getCacheType());
                // NOTE that this will get incremented for every item that's
                // cleared.
                mStatistics.clear();
            }
        }
    }

    abstract CacheItem<K, V> flushImpl(K pKey);

    /**
     * Records an item pushed out of storage: ages and pushes each grow by one, the item's idle
     * time (now minus its last access) is added to the total, and the last-throw time becomes now.
     * The old totals must be read before age() and lastAccess() change them. For example, 9000 ms
     * over 3 ages plus an item idle for 5000 ms gives 14000 over 4, and the previous-pass values
     * 5000 over 1.
     */
    void onRemoval(CacheItem<K, V> pTheItemThatWasRemoved) {
        final long old_totaltime = mStatistics.getTotalTime();
        final long old_ages = mStatistics.getAges();

        mStatistics.age();
        mStatistics.push();
        mStatistics.lastAccess(pTheItemThatWasRemoved.getLastAccess());
        mStatistics.lastThrow();
        mStatistics.agePrevious(old_ages);
        mStatistics.totalTimePrevious(old_totaltime);

        // Unlike expireObject this counts no remove, but the item is still told it left the cache.
        pTheItemThatWasRemoved.removedFromCache(getCacheType());
    }

    @Override
    public final Number getStatistic(String pStatisticKey) {
        return (mStatistics.getStatistic(pStatisticKey));
    }

    @Override
    public final Set getStatisticKeys() {
        return (mStatistics.getStatisticKeys());
    }

    @Override
    public final String getReport(String type) {
        // The statistics source answers only application/json. Any other type gets null back and
        // falls through, so text/plain yields toString and every other type throws.
        String report = mStatistics.getReport(type);
        if (StringUtils.isNotBlank(report)) {
            return report;
        }
        if ("text/plain".equals(type)) {
            return toString();
        }
        throw new IllegalArgumentException(String.format("report format %s is unsupported", type));
    }

    @Override
    public final void reset() {
        mStatistics.reset();
    }
    
    final CacheStatisticsSource getStatistics() {
        return mStatistics;
    }
    
    /** 
     * @see com.drasatia.jmx.CacheStatisticsSourceMXBean#getHits()
     */
    public final long getHits() {
        return mStatistics.getHits();
    }

    /** 
     * @see com.drasatia.jmx.CacheStatisticsSourceMXBean#getMisses()
     */
    public final long getMisses() {
        return mStatistics.getMisses();
    }

    /** 
     * @see com.drasatia.jmx.CacheStatisticsSourceMXBean#getExpires()
     */
    public final long getExpires() {
        return mStatistics.getExpires();
    }

    /** 
     * @see com.drasatia.jmx.CacheStatisticsSourceMXBean#getPushes()
     */
    public final long getPushes() {
        return mStatistics.getPushes();
    }

    /** 
     * @see com.drasatia.jmx.CacheStatisticsSourceMXBean#getAdds()
     */
    public final long getAdds() {
        return mStatistics.getAdds();
    }

    /** 
     * @see com.drasatia.jmx.CacheStatisticsSourceMXBean#getClears()
     */
    public final long getClears() {
        return mStatistics.getClears();
    }

    /** 
     * @see com.drasatia.jmx.CacheStatisticsSourceMXBean#getRemoves()
     */
    public final long getRemoves() {
        return mStatistics.getRemoves();
    }

    /** 
     * @see com.drasatia.jmx.CacheStatisticsSourceMXBean#getLastThrow()
     */
    public final long getLastThrow() {
        return mStatistics.getLastThrow();
    }

    /** 
     * @see com.drasatia.jmx.CacheStatisticsSourceMXBean#getAges()
     */
    public final long getAges() {
        return mStatistics.getAges();
    }

    /** 
     * @see com.drasatia.jmx.CacheStatisticsSourceMXBean#getTotalTime()
     */
    public final long getTotalTime() {
        return mStatistics.getTotalTime();
    }

    /** 
     * @see com.drasatia.jmx.CacheStatisticsSourceMXBean#getHitRatio()
     */
    public final double getHitRatio() {
        return mStatistics.getHitRatio();
    }

    /** 
     * @see com.drasatia.jmx.CacheStatisticsSourceMXBean#getAverageIdleTimeWhenThrown()
     */
    public final long getAverageIdleTimeWhenThrown() {
        return mStatistics.getAverageIdleTimeWhenThrown();
    }

    /** 
     * @see com.drasatia.jmx.CacheStatisticsSourceMXBean#getAverageIdleTimeSinceLastThrow()
     */
    public final long getAverageIdleTimeSinceLastThrow() {
        return mStatistics.getAverageIdleTimeSinceLastThrow();
    }

    /** 
     * @see com.drasatia.jmx.CacheStatisticsSourceMXBean#getTimeSinceLastThrow()
     */
    public final long getTimeSinceLastThrow() {
        return mStatistics.getTimeSinceLastThrow();
    }

    @Override
    public final void setMaxSize(int pMaxSize) {
        mMaxSize = pMaxSize;
        // The size statistic therefore reports the configured maximum, not the current item count.
        mStatistics.setSize(pMaxSize);
    }

    public void setCacheType(String pCacheType) {
        mCacheType = pCacheType;
        // getCacheType returns null until this is called. The statistics source uses the type as
        // the description in its JSON report.
        mStatistics.setType(pCacheType);
    }

    @Override
    public final void setValidSeconds(int pValidSeconds) {
        // Also applies to items already stored, because validity is checked at read time against
        // each item's creation time.
        mValidSeconds = pValidSeconds;
    }

    @Override
    public final String toString() {
        // This string is the text/plain report; getSize comes from the concrete subclass.
        return "[" + getClass().getSimpleName() + " (type=" + getCacheType() + "): "
                + getCacheStatistics() + "]";
    }

    /** 
     * Expires every cached object that the filter does not accept.
     * 
     * @see neo.util.cache.Cache#remove(neo.util.cache.CacheFilter)
     */
    @Override
    public final void remove(CacheFilter<K, V> pFilter) {
        // A null filter is a no-op and keeps everything.
        if (pFilter == null) {
            return;
        }

        for (K key : getKeys()) {
            CacheItem<K, V> cachedItem = getImpl(key);

            // Keys that have no stored item are skipped.
            if (cachedItem == null) {
                continue;
            }

            // Reads the value without touching its last access time, so filtering does not reset
            // the idle time measured on removal. Each rejected key goes through expireObject and
            // so counts as a remove, not an expire.
            if (!pFilter.accept(key, cachedItem.getObjectDoNotUpdateLastAccess())) {
                expireObject(key);
            }
        }
    }

    protected String getCacheStatistics() {

        // The hit ratio is already rounded to four decimals, and the two idle averages are integer
        // milliseconds formatted by StringUtil.formatDuration.
        return getSize() + " items; " + "maxSize=" + getMaxSize() + "; " + "validateSeconds="
                + getValidSeconds() + "; " + mStatistics.getAdds() + " adds; "
                + mStatistics.getRemoves() + " removes; " + mStatistics.getHits() + " hits, "
                + mStatistics.getMisses() + " misses, " + mStatistics.getHitRatio()
                + " hit ratio; " + mStatistics.getExpires() + " expires, " + mStatistics.getPushes()
                + " pushed out, " + mStatistics.getClears() + " clears;" + mStatistics.getAges()
                + " thrown;" + " avg idle time when thrown="
                + StringUtil.formatDuration(mStatistics.getAverageIdleTimeWhenThrown())
                + "; avg idle time last throw="
                + StringUtil.formatDuration(mStatistics.getAverageIdleTimeSinceLastThrow());

    }

}
