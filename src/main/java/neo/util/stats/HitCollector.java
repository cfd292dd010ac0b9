/*
 * Counts successful hits with their durations, and failed misses, for one resource, grouping them
 * into samples. hit and miss update the current sample, reset folds that sample into running
 * totals and starts a new one, and resetTotals clears the totals. The plain-text and JSON reports
 * derive average, rate, load and peak from the current sample and the time since mLastReset.
 * Statistics return current plus total values, and the methods that change counters, along with
 * getReport, are synchronized on the instance.
 */
package neo.util.stats;

import com.drasatia.common.util.JSONMap;
import com.drasatia.jmx.HitCollectorMXBean;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import neo.util.StatisticsSource;
import neo.util.StatusSource;

import org.apache.commons.lang.StringUtils;

/**
 * The hit collector provides simple counting (of a frequency or similar)
 * together with string based reporting.
 */
public class HitCollector implements StatusSource, StatisticsSource,
        HitCollectorMXBean {
    /**
     * The three StatsKeys names, accepted by getStatistic and returned by getStatisticKeys.
     */
    private static final HashSet<String> STATSKEYS =
            new HashSet<String>(Arrays.asList(StatsKeys.time.name(),
            StatsKeys.hits.name(),
            StatsKeys.misses.name()));
    /**
     * Load of the sample closed by the last reset. It feeds the delta in the text report and
     * getLastLoad.
     */
    private float mLastLoad;
    /**
     * Current-sample counters. reset adds them to the totals below and sets them to zero.
     */
    private int mHits;
    private int mMisses;
    /**
     * Running totals of completed samples, cleared only by resetTotals.
     */
    private int mTotalHits;
    private int mTotalMisses;
    private String mDescription;
    private String mDenominator;
    private String mFailureDescription;
    /**
     * Summed duration of completed samples. mDuration holds only the current sample's time from
     * successful hits.
     */
    private long mAggregatedDuration;
    private long mDuration;
    /**
     * Longest single successful hit in the current sample. reset sets it back to 0.
     */
    private long mMaxDuration;

    public enum StatsKeys {

        hits,
        misses,
        time
    }

    /**
     * Sample start, taken at construction through the overridable clock.
     */
    private long mLastReset = currentTimeMillis();
    private final DecimalFormat format = new DecimalFormat("0.00");

    public String getReport() {
        return getReport("text/plain");
    }

    /**
     * Provides the current sample report. Including the resource described and
     * an explanation of the state.
     *
     * @return the current sample report
     */
    @Override
    public synchronized String getReport(String type) {
        if ("application/json".equals(type)) {
            return getReportAsJson().toString();
        } else if ("text/plain".equals(type)) {
            return getReportAsTextPlain();
        }

        throw new IllegalArgumentException(String.format(
                "report format %s is unsupported", type));
    }

    private String getReportAsTextPlain() {
        final float load = getLoad();

        long averageSinceBoot = 0;
        if ((mHits + mTotalHits) > 0) {
            // Combines totals with the current sample. For example, 1000 ms over 10 earlier hits
            // plus 200 ms over 4 current hits gives 1200 / 14 = 85 ms.
            averageSinceBoot = (mAggregatedDuration + mDuration) / (mHits + mTotalHits);
        }

        final StringBuilder report = new StringBuilder().append(mDescription).append(": Since last sample: ")
                .append(mHits).append(" ")
                .append(getDenominator()).append("; effective ")
                .append(format.format(getHertz())).append("Hz; ")
                .append("average ").append(getAverage()).append("ms; ")
                .append("peak ").append(mMaxDuration).append("ms; ")
                .append("load ").append(format.format(load)).append(
                        " (delta ")
                .append(format.format(load - mLastLoad)).append("); ")
                .append(mMisses).append(" ").append(StringUtils.isEmpty(getFailureDescription()) ? "failures"
                        : getFailureDescription()).append("; ")
                .append("Total: ").append((mTotalHits + mHits)).append(" ")
                .append(getDenominator()).
                append("; ").append("average ").append(averageSinceBoot).
                append("ms.");
        return report.toString();
    }

    private long getAverage() {
        // Integer division truncates the result. It is 0 when there are no hits or no recorded
        // time.
        if (mDuration > 0 && mHits > 0) { return mDuration / mHits; }

        return 0;
    }

    /**
     * Hits per second over the elapsed sample, so 4 hits in 10000 ms give 0.4.
     */
    private float getHertz() {
        // hertz = requests per second
        return ((float) mHits) / ((currentTimeMillis() - mLastReset) / 1000f);
    }

    /**
     * Busy fraction of the sample: mDuration over elapsed milliseconds, so 200 / 10000 = 0.02.
     */
    float getLoad() {
        final long msSinceLastSample = (currentTimeMillis() - mLastReset);
        return ((float) mDuration) / msSinceLastSample;
    }

    long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public synchronized JSONMap getReportAsJson() {
        final JSONMap map = new JSONMap();
        map.put("description", getDescription());
        map.put("hits", mHits);
        map.put("total-hits", mTotalHits);
        map.put("misses", mMisses);
        // Fraction of current-sample attempts that missed, so 1 miss and 3 hits give 0.25. It is 0
        // when there were no attempts.
        map.put("miss-ratio", ((mHits + mMisses) > 0) ? ((double) mMisses / (mHits
                + mMisses))
                : 0);
        map.put("total-misses", mTotalMisses);
        map.put("duration", mDuration);
        map.put("average-duration", getAverage());
        map.put("total-duration", mAggregatedDuration);
        map.put("last-reset", mLastReset);
        // Load and hertz are stored as formatted strings, while the counters stay numbers.
        map.put("load", format.format(getLoad()));
        map.put("hertz", format.format(getHertz()));
        map.put("peak", mMaxDuration);

        return map;
    }

    /**
     * Resets current collectors to zero.
     */
    @Override
    public synchronized void reset() {
        // Load must be computed before mLastReset and mDuration change, since it depends on both.
        mLastLoad = ((float) mDuration) / (currentTimeMillis() - mLastReset);
        mLastReset = currentTimeMillis();

        // Current counts join the totals before they are zeroed, so getStatistic's
        // current-plus-total sums do not change across a reset.
        mTotalHits += mHits;
        mTotalMisses += mMisses;
        mAggregatedDuration += mDuration;

        mHits = 0;
        mMisses = 0;
        mDuration = 0;

        mMaxDuration = 0;
    }

    /**
     * Resets current total collectors to zero.
     */
    public synchronized void resetTotals() {
        // The duration total is cleared with the hit and miss totals, so averages stay in step.
        mTotalHits = 0;
        mTotalMisses = 0;
        mAggregatedDuration = 0;
    }

    /**
     * Routes by outcome: success records a hit with its duration, and failure goes to miss.
     */
    public synchronized void hit(long pDuration, boolean pSuccess) {
        if (pSuccess) {
            hit(pDuration);
        } else {
            miss(pDuration);
        }
    }

    /**
     * Records one <b>successful</b> hit.
     */
    public synchronized void hit(long pDuration) {
        // The peak is updated before the counters. setDuration repeats the comparison under the
        // same lock.
        if (pDuration > mMaxDuration) {
            setDuration(pDuration);
        }

        mHits++;
        mDuration += pDuration;
    }

    /**
     * Records one <b>unsuccessful</b> hit.
     */
    public synchronized void miss(long pDuration) {
        // The duration argument is not recorded; only the miss count changes.
        mMisses++;
    }

    private synchronized void setDuration(long pDuration) {
        if (pDuration > mMaxDuration) {
            mMaxDuration = pDuration;
        }
    }

    public void setDescription(String pDescription) {
        mDescription = pDescription;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDenominator(String pDenominator) {
        mDenominator = pDenominator;
    }

    public String getDenominator() {
        return mDenominator;
    }

    public void setFailureDescription(String pFailureDescription) {
        mFailureDescription = pFailureDescription;
    }

    public String getFailureDescription() {
        return mFailureDescription;
    }

    // HitCollectorMXBean methods

    @Override
    public int getHits() {
        return mHits;
    }

    @Override
    public int getMisses() {
        return mMisses;
    }

    @Override
    public int getTotalHits() {
        return mTotalHits;
    }

    @Override
    public int getTotalMisses() {
        return mTotalMisses;
    }

    @Override
    public long getAggregatedDuration() {
        return mAggregatedDuration;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    @Override
    public long getMaxDuration() {
        return mMaxDuration;
    }

    @Override
    public float getLastLoad() {
        return mLastLoad;
    }

    @Override
    public long getLastReset() {
        return mLastReset;
    }

    @Override
    public synchronized Number getStatistic(String pStatisticKey) {
        // Each statistic sums the current sample and the totals, so it keeps growing across reset
        // until resetTotals.
        if (pStatisticKey.equals(StatsKeys.hits.name())) {
            return mHits + mTotalHits;
        } else if (pStatisticKey.equals(StatsKeys.misses.name())) {
            return mMisses + mTotalMisses;
        } else if (pStatisticKey.equals(StatsKeys.time.name())) {
            return mDuration + mAggregatedDuration;
        } else {
            throw new IllegalArgumentException("The key " + pStatisticKey
                    + " dones not exist.");
        }
    }

    @Override
    public Set getStatisticKeys() {
        return STATSKEYS;
    }

    @Override
    public String toString() {
        // The default Object form followed by the plain-text report in brackets.
        return super.toString() + "["
                + getReportAsTextPlain() + "]";
    }
}
