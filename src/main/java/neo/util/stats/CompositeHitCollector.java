/*
 * Aggregates named HitCollector instances into one sample. getHitCollector creates each
 * sub-collector on first request, callers record hits on it, and the reports and statistics here
 * sum the counters of all sub-collectors. The sub-collectors are an inner subclass whose public
 * reset methods do nothing, so a sample only ends when reset on this object clears all of them
 * together and records the combined load. Sub-collectors read time through this object's
 * currentTimeMillis, so every rate and load calculation shares one clock.
 */
package neo.util.stats;

import com.drasatia.common.util.JSONMap;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import neo.util.StatisticsSource;
import neo.util.StatusSource;

import org.apache.commons.lang.StringUtils;

/**
 * The composite hit collector contains a set of named hit collectors and can
 * function both as a StatusSource or a StatisticsSource. Its reports and
 * statistics are the sums over all contained collectors.
 */
public class CompositeHitCollector
        implements StatusSource, StatisticsSource {
    /**
     * Names accepted by getStatistic. An anonymous HashSet subclass adds the three names in its
     * initializer, and the set is then wrapped as unmodifiable so callers of getStatisticKeys
     * cannot change it.
     */
    private static final Set<String> STATSKEYS =
            Collections.unmodifiableSet(new HashSet<String>() {

            // The anonymous subclass inherits Serializable from HashSet, so it needs a version id.
            private static final long serialVersionUID = 1L;

    {
                add(HitCollector.StatsKeys.time.name());
                add(HitCollector.StatsKeys.hits.name());
                add(HitCollector.StatsKeys.misses.name());
            }
            });
    /**
     * Maps each sub-collector name to its collector. The constructor supplies a ConcurrentHashMap,
     * so getHitCollectors can copy it while other threads add entries without a
     * ConcurrentModificationException.
     */
    private Map<String, MyHitCollector> collectors;
    private String denominator;
    private String mFailureDescription;
    private String mDescription;
    /**
     * Start of the current sample in milliseconds. Rates and load in the text report are measured
     * from it, and reset moves it forward.
     */
    long mLastReset;
    /**
     * Load of the previous sample, computed in reset. The text report prints the current load's
     * difference from it.
     */
    float mLastLoad;
    /**
     * Formats rates and loads with two decimals, so 0.4 prints as 0.40.
     */
    private final DecimalFormat format;

    public CompositeHitCollector() {
        mLastReset = currentTimeMillis();
        mLastLoad = 0;

        format = new DecimalFormat("0.00");
        setCollectors(new ConcurrentHashMap<String, CompositeHitCollector.MyHitCollector>());
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String pDescription) {
        mDescription = pDescription;
    }

    /**
     * Returns the denominator, which can be requests, checkouts, matches, hits,
     * etc.
     */
    public String getDenominator() {
        return denominator;
    }

    public void setDenominator(String pDenominator) {
        denominator = pDenominator;
    }

    public void setFailureDescription(String pFailureDescription) {
        mFailureDescription = pFailureDescription;
    }

    public String getFailureDescription() {
        return mFailureDescription;
    }

    public final Map<String, HitCollector> getHitCollectors() {
        // Copies the live map first, so callers iterate a fixed snapshot. The values are widened
        // to HitCollector and the result cannot be modified.
        return Collections.unmodifiableMap(new HashMap<>(getCollectors()));
    }

    /**
     * Returns a given HitCollector from the composite collector, creating it
     * if it does not exist yet.
     *
     * @param pName the name of the collector
     */
    public synchronized HitCollector getHitCollector(String pName) {
        // The method is synchronized, so two threads asking for the same new name cannot both
        // create and store a collector.
        MyHitCollector collector = getCollectors().get(pName);

        if (collector == null) {
            collector = new MyHitCollector();

            // The new collector copies the denominator and failure description once. Setting them
            // on this object later does not change collectors that already exist.
            collector.setDenominator(getDenominator());
            collector.setFailureDescription(getFailureDescription());
            // The name becomes the sub-collector's description, which its toString strips off the
            // front of its report.
            collector.setDescription(pName);

            getCollectors().put(pName, collector);
        }

        return collector;
    }

    @Override
    public Number getStatistic(String pStatisticKey) {
        // Each statistic adds the current sample and the accumulated totals of every
        // sub-collector. For example, one collector with 3 current and 10 total hits plus another
        // with 2 and 5 gives 20.
        if (pStatisticKey.equals(HitCollector.StatsKeys.hits.name())) {
            int hits = 0;
            for (HitCollector collector : getHitCollectors().values()) {
                hits += collector.getHits();
                hits += collector.getTotalHits();
            }
            return hits;
        } else if (pStatisticKey.equals(HitCollector
                .StatsKeys.misses.name())) {
            int misses = 0;
            for (HitCollector collector : getHitCollectors().values()) {
                misses += collector.getMisses();
                misses += collector.getTotalMisses();
            }
            return misses;
        } else if (pStatisticKey.equals(HitCollector
                .StatsKeys.time.name())) {
            long duration = 0;
            for (HitCollector collector : getHitCollectors().values()) {
                duration += collector.getDuration();
                duration += collector.getAggregatedDuration();
            }
            return duration;
        } else {
            // Any key outside STATSKEYS ends here. A null key has already thrown on the first
            // equals call.
            throw new IllegalArgumentException("The key " + pStatisticKey
                    + " does not exist.");
        }
    }

    @Override
    public Set<String> getStatisticKeys() {
        return STATSKEYS;
    }

    @Override
    public synchronized String getReport(String pType) {
        // The argument is compared exactly against the two MIME types, so any other string,
        // including one with parameters, reaches the exception.
        if ("application/json".equals(pType)) {
            return getReportAsJson().toString();
        } else if ("text/plain".equals(pType)) {
            return getReportAsTextPlain();
        }

        throw new IllegalArgumentException(
                String.format("report format %s is unsupported", pType));
    }

    private String getReportAsTextPlain() {
        int hits = 0;
        int totalHits = 0;
        int misses = 0;
        int totalMisses = 0;
        long duration = 0;
        long aggregatedDuration = 0;
        long maxDuration = 0;

        // A single pass gathers the sums across sub-collectors. Peak is the largest of their
        // peaks, not a sum.
        for (HitCollector collector : getHitCollectors().values()) {
            hits += collector.getHits();
            totalHits += collector.getTotalHits();
            misses += collector.getMisses();
            totalMisses += collector.getTotalMisses();
            duration += collector.getDuration();
            aggregatedDuration += collector.getAggregatedDuration();

            if (collector.getMaxDuration() > maxDuration) {
                maxDuration = collector.getMaxDuration();
            }
        }

        // Elapsed milliseconds since this object's last reset. Load is summed busy time over it,
        // so 200 ms of work in 10000 ms gives 0.02.
        final long sinceLastSample = (currentTimeMillis() - mLastReset);
        final float load = ((float) duration) / sinceLastSample;
        float hertz = 0;

        long average = 0;
        long averageSinceBoot = 0;

        // Integer division, so 200 ms over 4 hits gives an average of 50 ms. With no hits or no
        // duration the average stays 0.
        if (duration > 0 && hits > 0) {
            average = duration / hits;
        }

        // Average since the totals were last cleared, combining finished samples with the current
        // one.
        if ((hits + totalHits) > 0) {
            averageSinceBoot = (aggregatedDuration + duration)
                    / (hits + totalHits);
        }

        // hertz = requests per second
        hertz = ((float) hits) / ((currentTimeMillis() - mLastReset) / 1000f);

        // Uses the same layout as HitCollector's report, so the composite and its sub-collectors
        // print alike. A null or empty failure description prints as failures.
        final StringBuilder report = new StringBuilder().append(getDescription())
                .append(": Since last sample: ").append(hits).append(" ")
                .append(getDenominator()).append("; effective ").append(format.
                format(hertz)).append("Hz; ").append("average ").append(average).
                append("ms; ").append("peak ").append(maxDuration).append("ms; ")
                .append("load ").append(format.format(load)).append(" (delta ")
                .append(format.format(load - mLastLoad)).append("); ").
                append(misses).append(" ").append(StringUtils.isEmpty(getFailureDescription()) ? "failures"
                                : getFailureDescription()).append("; ").append("Total: ").
                append(totalHits + hits).append(" ").append(getDenominator()).
                append("; ").append("average ").append(averageSinceBoot).
                append("ms.");

        return report.toString();
    }

    /**
     * Package-private clock hook. Sub-collectors delegate to it, so overriding it changes the time
     * for all of them.
     */
    long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Carries raw summed counters and this object's reset time, without the rates, load or peak
     * that HitCollector's JSON adds.
     */
    private JSONMap getReportAsJson() {
        final JSONMap map = new JSONMap();
        map.put("description", getDescription());

        int hits = 0;
        int totalHits = 0;
        int misses = 0;
        int totalMisses = 0;
        long duration = 0;
        long aggregatedDuration = 0;

        for (HitCollector collector : getHitCollectors().values()) {
            hits += collector.getHits();
            totalHits += collector.getTotalHits();
            misses += collector.getMisses();
            totalMisses += collector.getTotalMisses();
            duration += collector.getDuration();
            aggregatedDuration += collector.getAggregatedDuration();
        }

        map.put("hits", hits);
        map.put("total-hits", totalHits);
        map.put("misses", misses);
        map.put("total-misses", totalMisses);
        map.put("duration", duration);
        map.put("total-duration", aggregatedDuration);
        map.put("last-reset", mLastReset);

        return map;
    }

    /**
     * Resets all collectors taken together as one sample. Also resets the
     * sub-collectors.
     */
    @Override
    public synchronized void reset() {
        // Durations are read before myReset moves them into each collector's totals; reading them
        // afterwards would compute the load from zeros.
        long duration = 0;
        for (MyHitCollector collector : getCollectors().values()) {
            duration += collector.getDuration();
            collector.myReset();
        }
        // Stores busy time over the closing sample. mLastReset is moved only afterwards, so this
        // division still uses the old start.
        mLastLoad = ((float) duration) / (currentTimeMillis() - mLastReset);
        mLastReset = currentTimeMillis();
    }

    /**
     * Resets the totals of all sub-collectors.
     */
    public synchronized void resetTotals() {
        // Goes through myResetTotals because each sub-collector's public resetTotals does nothing.
        for (MyHitCollector collector : getCollectors().values()) {
            collector.myResetTotals();
        }
    }

    @Override
    public String toString() {
        // The plain-text summed report, so string concatenation and logging show the whole sample.
        return getReport("text/plain");
    }

    void setCollectors(Map<String, MyHitCollector> collectors) {
        this.collectors = collectors;
    }

    Map<String, MyHitCollector> getCollectors() {
        return collectors;
    }

    /**
     * Sub-collector type handed out by getHitCollector. It uses the outer clock and ignores resets
     * called on it directly.
     */
    final class MyHitCollector extends HitCollector {
        @Override
        long currentTimeMillis() {
            return CompositeHitCollector.this.currentTimeMillis();
        }

        @Override
        public synchronized void reset() {
            // empty - will be controlled from outer
        }

        @Override
        public synchronized void resetTotals() {
            // empty - will be controlled from outer
        }

        /**
         * Private route to the inherited reset, reachable only from the enclosing class.
         */
        private synchronized void myReset() {
            super.reset();
        }

        private synchronized void myResetTotals() {
            super.resetTotals();
        }

        @Override
        public String toString() {
            // The report starts with the description followed by a colon and a space. Cutting the
            // description length plus two leaves only the figures, so "db: Since..." becomes
            // "Since...".
            String report = getReport("text/plain");
            // cut desc
            report = report.substring(getDescription().length() + 2);

            return report;
        }
    }
}
