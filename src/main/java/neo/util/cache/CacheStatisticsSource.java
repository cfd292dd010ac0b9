/*
 * Holds the counters and derived figures for one cache, each counter an AtomicLong so that
 * concurrent cache operations can update them without locking. The cache reports events through
 * the package-private methods such as hit, miss, add, age and lastAccess. Readers get the values
 * through typed getters, by name through getStatistic, or as a JSON report. The idle-time averages
 * divide a running total of milliseconds that thrown items sat unread by the number of items
 * thrown, kept both cumulatively and for the latest removal pass. reset zeroes the counters but
 * leaves size, popular, the last-throw time and both distribution lists as they are.
 */
package neo.util.cache;

import com.drasatia.common.util.JSONMap;
import com.drasatia.jmx.CacheStatisticsSourceMXBean;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import neo.util.StatisticsSource;
import neo.util.StatusSource;

public class CacheStatisticsSource implements StatisticsSource, CacheStatisticsSourceMXBean,
        StatusSource {

    /**
     * The complete list of statistic keys.
     *
     */
    private enum StatsKeys {
    	
        /**
         * getStatistic matches these names exactly, case included, through valueOf, and
         * getStatisticKeys publishes all of them. The two distribution keys need a numeric suffix,
         * such as lru_distribution.3.
         */
        size, hits,   misses, adds, clears,expires, hitrate, pushes, removes, 
        ages, totaltime, ages_previous, totaltime_previous, lastthrow, lastidle, 
        sincelastthrow, popular, lru_distribution, popularity_distribution, updates 
    }

    private AtomicLong mHits = new AtomicLong();
    private AtomicLong mMisses = new AtomicLong();
    private AtomicLong mExpires = new AtomicLong();
    private AtomicLong mPushes = new AtomicLong();
    private AtomicLong mAdds = new AtomicLong();
    private AtomicLong mClears = new AtomicLong();
    private AtomicLong mRemoves = new AtomicLong();
    private AtomicLong mAges = new AtomicLong();
    private AtomicLong mUpdates = new AtomicLong();

    /**
     * -1 marks a value never set. Only setSize and setPopular change these two, and reset leaves
     * them alone.
     */
    private AtomicLong mSize = new AtomicLong(-1);
    private AtomicLong mPopular = new AtomicLong(-1);

    // Need to keep record of the 2 values because they are reset at different times 
    // while in the same pass of the algorithm
    private AtomicLong mTotaltime = new AtomicLong();
    /**
     * These hold only the change made by the most recent onRemoval pass, worked out from
     * snapshots, not running totals.
     */
    private AtomicLong mAges_previous = new AtomicLong();
    private AtomicLong mTotaltime_previous = new AtomicLong();

    /**
     * Starts at construction time, so before any throw the time since last throw measures the age
     * of this source.
     */
    private AtomicLong mLastthrow = new AtomicLong(System.currentTimeMillis());
    
    private String mType;

    public CacheStatisticsSource() {
        super();
    }

    /** 
     * @see neo.util.StatisticsSource#getStatistic(java.lang.String)
     */
    public Number getStatistic(String pStatisticKey) {

        // A null key is rejected before parsing.
        if (pStatisticKey == null) {
            throw new IllegalArgumentException("A null is not a valid key.");
        }

        String rest = null;
        StatsKeys key;
        // A key with a dot is split at the first dot: lru_distribution.3 gives the name
        // lru_distribution and the suffix 3. An unknown name makes valueOf throw
        // IllegalArgumentException. For keys other than the two distributions the suffix is
        // ignored, so hits.x returns hits.
        if (pStatisticKey.indexOf(".") != -1) {
            key = StatsKeys.valueOf(pStatisticKey.substring(0, pStatisticKey.indexOf(".")));
            rest = pStatisticKey.substring(pStatisticKey.indexOf(".") + 1);
        } else {
            key = StatsKeys.valueOf(pStatisticKey);
        }

        switch (key) {
        case hits:
            return (mHits.get());
        case misses:
            return (mMisses.get());
        case clears:
            return (mClears.get());
        case expires:
            return (mExpires.get());
        case adds:
            return (mAdds.get());
        case pushes:
            return (mPushes.get());
        case removes:
            return (mRemoves.get());
        case hitrate:
            return (getHitRatio());
        case size:
            return (mSize.get());
        case popular:
            return (mPopular.get());
        case lru_distribution:
            // The suffix is an index into the 20-entry list. Without a suffix, parseInt receives
            // null and throws NumberFormatException; an index outside 0 to 19 throws
            // IndexOutOfBoundsException.
            return (mLRUDistribution.get(Integer.parseInt(rest)));
        case popularity_distribution:
            return (mPopularityDistribution.get(Integer.parseInt(rest)));
        case lastidle:
            return (getAverageIdleTimeSinceLastThrow());
        case lastthrow:
            return (getLastThrow());
        case sincelastthrow:
            return (getTimeSinceLastThrow());
        case updates:
            return getUpdates();
        case ages:
            return (mAges.get());
        case totaltime:
            return (mTotaltime.get());
        case ages_previous:
            return (mAges_previous.get());
        case totaltime_previous:
            return (mTotaltime_previous.get());
        default:
            throw new IllegalArgumentException("The key '" + pStatisticKey
                    + "' is not a valid key.");
        }
    }

    /** 
     * @see neo.util.StatisticsSource#getStatisticKeys()
     */
    public Set<String> getStatisticKeys() {
        // Built fresh on each call from the enum and wrapped read-only, so callers cannot change
        // it.
        Set<String> keys = new HashSet<String>();

        for (StatsKeys key : StatsKeys.values()) {
            keys.add(key.name());
        }

        return (Collections.unmodifiableSet(keys));
    }

    /** 
     * @see com.drasatia.jmx.CacheStatisticsSourceMXBean#getHits()
     */
    public long getHits() {
        return mHits.get();
    }

    /** 
     * @see com.drasatia.jmx.CacheStatisticsSourceMXBean#getMisses()
     */
    public long getMisses() {
        return mMisses.get();
    }

    /** 
     * @see com.drasatia.jmx.CacheStatisticsSourceMXBean#getExpires()
     */
    public long getExpires() {
        return mExpires.get();
    }

    /** 
     * @see com.drasatia.jmx.CacheStatisticsSourceMXBean#getPushes()
     */
    public long getPushes() {
        return mPushes.get();
    }

    public long getUpdates() {
        return mUpdates.get();
    }

    /** 
     * @see com.drasatia.jmx.CacheStatisticsSourceMXBean#getAdds()
     */
    public long getAdds() {
        return mAdds.get();
    }

    /** 
     * @see com.drasatia.jmx.CacheStatisticsSourceMXBean#getClears()
     */
    public long getClears() {
        return mClears.get();
    }

    /** 
     * @see com.drasatia.jmx.CacheStatisticsSourceMXBean#getRemoves()
     */
    public long getRemoves() {
        return mRemoves.get();
    }

    /** 
     * @see com.drasatia.jmx.CacheStatisticsSourceMXBean#getLastThrow()
     */
    public long getLastThrow() {
        return mLastthrow.get();
    }
    
    public Date getlastThrowAsDate() {
        return new Date(mLastthrow.get());
    }

    /** 
     * @see com.drasatia.jmx.CacheStatisticsSourceMXBean#getAges()
     */
    public long getAges() {
        return mAges.get();
    }

    /** 
     * @see com.drasatia.jmx.CacheStatisticsSourceMXBean#getTotalTime()
     */
    public long getTotalTime() {
        return mTotaltime.get();
    }
    
    public String getType() {
        return mType;
    }
    
    /** 
     * @see com.drasatia.jmx.CacheStatisticsSourceMXBean#getHitRatio()
     */
    public double getHitRatio() {
        // Rounds hits/(hits+misses) to four decimals by scaling by 10000. For example, 2 hits and
        // 1 miss give 0.66667, then 6666.67, then 6667, then 0.6667. With no lookups yet it
        // returns 0.
        return ((double) Math.round(10000 * (mMisses.get() + mHits.get() == 0 ? 0
                : (double) mHits.get() / (mMisses.get() + mHits.get()))) / 10000);
    }

    /** 
     * @see com.drasatia.jmx.CacheStatisticsSourceMXBean#getAverageIdleTimeWhenThrown()
     */
    public long getAverageIdleTimeWhenThrown() {
        // Integer milliseconds: 14000 over 4 throws gives 3500. With no throws the divisor becomes
        // 1, so the total itself (0 after reset) is returned.
        return mTotaltime.get() / (mAges.get() == 0 ? 1 : mAges.get()); // Try to avoid ArithmeticException
    }

    /** 
     * @see com.drasatia.jmx.CacheStatisticsSourceMXBean#getAverageIdleTimeSinceLastThrow()
     */
    public long getAverageIdleTimeSinceLastThrow() {
        // Uses the figures of the latest removal pass, so after one thrown item this is exactly
        // that item's idle time.
        return mTotaltime_previous.get() / (mAges_previous.get() == 0 ? 1 : mAges_previous.get()); // Try to avoid ArithmeticException
    }

    /** 
     * @see com.drasatia.jmx.CacheStatisticsSourceMXBean#getTimeSinceLastThrow()
     */
    public long getTimeSinceLastThrow() {
        // Milliseconds since the last onRemoval, or since construction if nothing has been thrown.
        return System.currentTimeMillis() - mLastthrow.get();
    }

    void hit() {
        mHits.incrementAndGet();
    }

    void miss() {
    	mMisses.incrementAndGet();
    }

    void expire() {
    	mExpires.incrementAndGet();
    }

    void push() {
    	mPushes.incrementAndGet();
    }

    void add() {
    	mAdds.incrementAndGet();
    }

    void clear() {
    	mClears.incrementAndGet();
    }

    void remove() {
    	mRemoves.incrementAndGet();
    }

    void age() {
    	mAges.incrementAndGet();
    }

    void updates() {
        mUpdates.incrementAndGet();
    }
    void lastThrow() {
        mLastthrow.set(System.currentTimeMillis());
    }


    /**
     * 
     * @param pLastAccess The last access to the cache store item.
     */
    void lastAccess(long pLastAccess) {
        // Adds how many milliseconds the item sat since its last access. This must run before
        // totalTimePrevious so that the difference includes this item.
        mTotaltime.addAndGet(System.currentTimeMillis() - pLastAccess);
    }

    void totalTimePrevious(long pOldTotaltime) {
        // Stores how much the total grew since the caller's snapshot: a snapshot of 9000 and a
        // total of 14000 now give 5000.
        mTotaltime_previous.set(mTotaltime.get() - pOldTotaltime);
    }

    void agePrevious(long pAges) {
        // Same idea for the count of thrown items: a snapshot of 3 and 4 now give 1.
        mAges_previous.set(mAges.get() - pAges);
    }

    void setSize(int pSize) {
        // Called from AbstractCache.setMaxSize, so the value is the configured maximum.
        mSize.set(pSize);
    }

    void setPopular(int pPopular) {
        mPopular.set(pPopular);
    }

    /**
     * A fixed-size list from Arrays.asList: set works on indices 0 to 19, but adding or removing
     * elements throws UnsupportedOperationException. Field initializers run at construction, so
     * getStatistic can use it even though it is declared further down.
     */
    private final List<Integer> mLRUDistribution = Arrays.asList(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0);

    void setLRUDistribution(int pIndex, int pValue) {
        mLRUDistribution.set(pIndex, pValue);
    }

    private final List<Integer> mPopularityDistribution = Arrays.asList(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0);

    void setPopularityDistribution(int pIndex, int pValue) {
        mPopularityDistribution.set(pIndex, pValue);
    }

    void setType(String pType) {
        mType = pType;
    }

    /** 
     * @see neo.util.StatusSource#getReport(java.lang.String)
     */
    public String getReport(String type) {
        // Only application/json is produced. Any other type returns null and leaves the choice to
        // the caller, which in AbstractCache.getReport falls back to text/plain or throws.
        if ("application/json".equals(type)) {
            return getReportAsJSON().toString();
        }
        return null;
    }

    private JSONMap getReportAsJSON() {
        JSONMap map = new JSONMap();
        map.put("description", mType);
        map.put("size", mSize.get());
        map.put("adds", mAdds.get());
        map.put("removes", mRemoves.get());
        map.put("hits", mHits.get());
        map.put("misses", mMisses.get());
        map.put("expires", mExpires.get());
        map.put("pushes", mPushes.get());
        map.put("clears", mClears.get());
        map.put("ages", mAges.get());
        map.put("popular", mPopular.get());
        // Under the last-access name this entry carries the cumulative idle total, the same value
        // as the totaltime statistic.
        map.put("last-access", mTotaltime.get());
        map.put("last-throw", mLastthrow.get());
        map.put("total-time-previous", mTotaltime_previous.get());
        map.put("ages-previous", mAges_previous.get());
        map.put("average-idle-thrown", getAverageIdleTimeWhenThrown());
        map.put("average-idle-last-thrown",getAverageIdleTimeSinceLastThrow());
        map.put("hit-ratio", getHitRatio());
        map.put("updates", getUpdates());
        map.put("lru-distribution", new JSONMap.JSONList(mLRUDistribution));
        map.put("popularity-distribution", new JSONMap.JSONList(mPopularityDistribution));
        return map;
    }
    
    public void reset() {
        mRemoves.set(0);
        mClears.set(0);
        mPushes.set(0);
        mExpires.set(0);
        mMisses.set(0);
        mHits.set(0);
        mAges.set(0);
        mUpdates.set(0);

        // Need to keep record of the 2 values because 
        // they are reset at different times 
        // while in the same pass of the algorithm
        mAges_previous.set(0);
        // totaltime is zeroed together with ages, so the cumulative average starts again from 0
        // instead of dividing an old total by a new count.
        mTotaltime.set(0);
        mTotaltime_previous.set(0);

        // adds is zeroed last, but like the other counters it is updated atomically, not under a
        // lock shared with them.
        mAdds.set(0);
    }
}
