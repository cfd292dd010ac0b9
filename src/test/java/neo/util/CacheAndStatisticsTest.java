/*
 * Tests the cache and statistics components that the container builds from
 * src/test/resources/nursery, and several statistics collectors created directly. A bus is started
 * before each test and destroyed after it, and each cache test looks its components up by path
 * through that bus. The cache tests cover bounding, expiry, filtering, promotion between
 * generations, namespaced views of one cache and concurrent read-through loading. The statistics
 * tests read hits, misses, ratios and durations in plain-text and JSON reports, and then check the
 * thread-dump tools by capturing the standard streams.
 */
package neo.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;


import com.drasatia.common.util.ThreadDump;
import com.drasatia.services.SelfPopulatingCacheManager;
import neo.nursery.Bus;
import neo.nursery.GlobalBus;
import neo.util.cache.Cache;
import neo.util.cache.CacheStatisticsSource;
import neo.util.cache.DeprecatedLRUCache;
import neo.util.cache.TwoGenerationCache;
import neo.util.stats.CompositeHitCollector;
import neo.util.stats.CompositeStatusSource;
import neo.util.stats.HitCollector;
import neo.util.stats.ThreadPoolExecutorStatusSource;
import neo.util.stats.ThrottleStatusCollector;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Caches and statistics as container components of src/test/resources/nursery (cache/, stats/).
 */
public class CacheAndStatisticsTest {

    /**
     * The caller's read-through manager: counts its loads.
     */
    public static class Loader extends SelfPopulatingCacheManager<String, String> {
        /**
         * Counts calls to load so that the concurrency test can check that two overlapping gets of
         * one key trigger only one load.
         */
        public final AtomicInteger mLoads = new AtomicInteger();

        @Override
        protected String load(String pKey) throws Exception {
            mLoads.incrementAndGet();
            // The 200 ms pause keeps the first load running long enough for the second thread's
            // get to arrive while it is still in progress.
            Thread.sleep(200);
            // Upper-casing makes the loaded value checkable: key "key" yields "KEY".
            return pKey.toUpperCase();
        }
    }

    /**
     * Set in start and destroyed in stop, so each test looks components up in a bus started for
     * that test alone.
     */
    private Bus mBus;

    @Before
    public void start() throws Exception {
        mBus = GlobalBus.start(new File("src/test/resources/nursery"));
    }

    @After
    public void stop() {
        mBus.destroy();
    }

    /**
     * The cast checks only that the component is a Cache; the String type arguments are unchecked.
     */
    @SuppressWarnings("unchecked")
    private Cache<String, String> cache(String pName) throws Exception {
        return (Cache<String, String>) mBus.lookup(pName);
    }

    @Test
    public void boundedCachesEvictExpireFlushAndFilter() throws Exception {
        // The assertions require /cache/Simple to hold at most two entries: the third add pushes
        // one out and counts one push, and the newest entry, c, stays.
        final Cache<String, String> simple = cache("/cache/Simple");
        simple.addObject("a", "1");
        simple.addObject("b", "2");
        simple.addObject("c", "3");
        assertEquals(2, simple.getSize());
        assertEquals(1, simple.getStatistic("pushes").intValue());
        assertEquals("3", simple.getObject("c"));
        // Waits 2.1 seconds so that c has expired by the next read, which must miss and count one
        // expiry.
        Thread.sleep(2100);
        assertNull(simple.getObject("c"));
        assertEquals(1, simple.getStatistic("expires").intValue());

        final Cache<String, String> lru = cache("/cache/LRU");
        for (String key : new String[] {"a", "b", "c", "d"}) {
            lru.addObject(key, key);
        }
        // Four adds into a cache of at most two entries must cause at least two pushes; the
        // plain-text report is the failure message, so a failing run shows the counters.
        assertTrue(lru.getSize() <= 2);
        assertTrue(lru.getReport("text/plain"), lru.getStatistic("pushes").intValue() >= 2);
        assertTrue(lru.hasObject("d"));
        lru.addObject("e", "e");
        lru.remove((key, value) -> key.equals("e"));
        assertFalse(lru.hasObject("d"));
        assertTrue(lru.hasObject("e"));
        // Flushing empties the cache, leaving a size of zero.
        lru.flushCache();
        assertEquals(0, lru.getSize());

        final Cache<String, String> predicate = cache("/cache/Predicate");
        // The predicate cache rejects the null value, so a is never stored and the report counts
        // one rejection.
        predicate.addObject("a", null);
        predicate.addObject("b", "2");
        assertFalse(predicate.hasObject("a"));
        assertTrue(predicate.getReport("text/plain").contains("1 rejected"));

        // The deprecated LRU cache keeps at most three of the five keys, and the newest key, k4,
        // is among those kept.
        final DeprecatedLRUCache<String, String> deprecated = (DeprecatedLRUCache<String, String>) mBus.lookup("/cache/Deprecated");
        for (int i = 0; i < 5; i++) {
            deprecated.addObject("k" + i, "v" + i);
        }
        assertTrue(deprecated.getSize() <= 3);
        assertTrue(deprecated.hasObject("k4"));

        // The Null cache stores nothing, so a read right after an add still returns null.
        final Cache<String, String> none = cache("/cache/Null");
        none.addObject("a", "1");
        assertNull(none.getObject("a"));
    }

    @Test
    public void twoGenerationCachePromotesOftenReadKeys() throws Exception {
        // The first add and two reads leave k only in the young generation; the third read copies
        // it into /cache/Old. After young is flushed, a read of k through young returns null even
        // though old had received a copy.
        final TwoGenerationCache<String, String> young = (TwoGenerationCache<String, String>) mBus.lookup("/cache/Young");
        final Cache<String, String> old = cache("/cache/Old");
        young.addObject("k", "v");
        young.getObject("k");
        young.getObject("k");
        assertFalse(old.hasObject("k"));
        assertEquals("v", young.getObject("k"));
        assertTrue(old.hasObject("k"));
        assertEquals("v", young.getObject("k"));
        young.flushCache();
        assertNull(young.getObject("k"));
    }

    @Test
    public void delegatingCachesShareOneCacheByNamespace() throws Exception {
        // Both views write the key k into the one /cache/Shared cache, where namespacing keeps the
        // writes apart: the shared cache holds two entries, and expiring k through view a leaves
        // b's value readable.
        final Cache<String, String> a = cache("/cache/ViewA");
        final Cache<String, String> b = cache("/cache/ViewB");
        a.addObject("k", "from a");
        b.addObject("k", "from b");
        assertEquals("from a", a.getObject("k"));
        assertEquals("from b", b.getObject("k"));
        assertEquals(2, cache("/cache/Shared").getSize());
        a.expireObject("k");
        assertNull(a.getObject("k"));
        assertEquals("from b", b.getObject("k"));
    }

    @Test
    public void selfPopulatingCacheLoadsEachKeyOnce() throws Exception {
        final Loader loader = (Loader) mBus.lookup("/cache/Loader");
        // Two threads ask for the same key at the same time; the latch lets the test wait up to 10
        // seconds for both.
        final CountDownLatch done = new CountDownLatch(2);
        final String[] results = new String[2];
        for (int i = 0; i < 2; i++) {
            final int index = i;
            // A Runnable cannot throw checked exceptions, so they are wrapped; the countDown in
            // finally keeps the await from hanging when a get fails.
            new Thread(() -> {
                try {
                    // Each thread writes its own array slot; a latch's countDown happens-before
                    // the return of await, so the main thread sees both values.
                    results[index] = loader.get("key");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    done.countDown();
                }
            }).start();
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertArrayEquals(new String[] {"KEY", "KEY"}, results);
        // Both threads received "KEY", yet load ran only once.
        assertEquals(1, loader.mLoads.get());
    }

    @Test
    public void cacheStatisticsReportInJsonAndRefuseUnknownKeys() throws Exception {
        // One hit on a and one miss on b give a hit rate of 1 / 2 = 0.5.
        final Cache<String, String> lru = cache("/cache/LRU");
        lru.addObject("a", "1");
        lru.getObject("a");
        lru.getObject("b");
        final JSONObject report = new JSONObject(lru.getReport("application/json"));
        // Comparing with Integer 1 through get requires the JSON report to hold hits as a small
        // integer.
        assertEquals(1, report.get("hits"));
        assertEquals(1, report.getInt("misses"));
        assertEquals(0.5, lru.getStatistic("hitrate").doubleValue(), 0.001);
        assertTrue(lru.getReport("text/plain").contains("1 hits, 1 misses"));
        try {
            // A statistics source on its own refuses an unknown key with IllegalArgumentException,
            // unlike the aggregated source, which returns null.
            new CacheStatisticsSource().getStatistic("nope");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void hitCollectorsReportHitsMissesAndRatios() {
        // Two hits and two misses give a miss ratio of 2 / 4 = 0.5; the plain-text report opens
        // with the description.
        final HitCollector collector = new HitCollector();
        collector.setDescription("Lookups");
        collector.hit(10);
        collector.hit(30);
        collector.miss(5);
        collector.miss(5);
        final JSONObject json = new JSONObject(collector.getReport("application/json"));
        assertEquals(0.5, json.getDouble("miss-ratio"), 0.001);
        assertEquals(2, collector.getStatistic("hits").intValue());
        assertTrue(collector.getReport("text/plain"), collector.getReport("text/plain").startsWith("Lookups: Since last sample: 2"));
        try {
            // A MIME type other than text/plain or application/json is refused, as is an unknown
            // statistic key.
            collector.getReport("text/html");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            collector.getStatistic("nope");
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // Named child collectors are created on demand and their counts summed. The time total is
        // 10 + 10 + 3000000000 = 3000000010, which exceeds the int range, so it must be
        // accumulated and read as a long.
        final CompositeHitCollector composite = new CompositeHitCollector();
        composite.getHitCollector("read").hit(10);
        composite.getHitCollector("write").miss(10);
        assertEquals(1, composite.getStatistic("hits").intValue());
        assertEquals(1, composite.getStatistic("misses").intValue());
        assertEquals(1, new JSONObject(composite.getReport("application/json")).getInt("misses"));
        composite.getHitCollector("write").hit(3000000000L);
        assertEquals(3000000010L, composite.getStatistic("time").longValue());
        assertEquals(3000000010L, new JSONObject(composite.getReport("application/json")).getLong("duration"));

        // A hit passed false counts as a denial, and the plain-text report uses the configured
        // word, "requests", for what was denied.
        final ThrottleStatusCollector throttle = new ThrottleStatusCollector();
        throttle.setDenominator("requests");
        throttle.hit(false);
        assertTrue(throttle.getReport("text/plain").contains("1 requests denied"));
    }

    @Test
    public void compositeAndThreadPoolSourcesReport() throws Exception {
        // Two fixed threads run one task that is awaited; shutdown and awaitTermination make the
        // completed count final at 1 before it is read.
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        executor.submit(() -> { }).get();
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        final ThreadPoolExecutorStatusSource pool = new ThreadPoolExecutorStatusSource(executor, "workers");
        assertEquals(1, pool.getStatistic("completedTaskCount").intValue());

        final HitCollector lookups = new HitCollector();
        lookups.setDescription("Lookups");
        // The composite source uses each name as a JSON key; its plain-text report includes the
        // text of each child, so both "workers" and "Lookups" appear.
        final CompositeStatusSource composite = new CompositeStatusSource();
        composite.addStatusSource("pool", pool);
        composite.addStatusSource("lookups", lookups);
        assertTrue(composite.getReport("text/plain").contains("workers"));
        assertTrue(composite.getReport("text/plain").contains("Lookups"));
        final JSONObject json = new JSONObject(composite.getReport("application/json"));
        assertTrue(json.has("pool") && json.has("lookups"));
        try {
            composite.getReport("text/html");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aggregatedStatisticsReadComponentsThroughTheGlobalBus() throws Exception {
        // The aggregated source reads the LRU cache's hit count through the bus: two reads of a
        // give lruHits 2, and an unknown key gives null.
        final StatisticsSource aggregated = (StatisticsSource) mBus.lookup("/stats/Aggregated");
        final Cache<String, String> lru = cache("/cache/LRU");
        lru.addObject("a", "1");
        lru.getObject("a");
        lru.getObject("a");
        assertTrue(aggregated.getStatisticKeys().contains("lruHits"));
        assertEquals(2, aggregated.getStatistic("lruHits").intValue());
        assertNull(aggregated.getStatistic("missing"));
    }

    @Test
    public void threadDumpsListTheThreads() throws Exception {
        // ThreadDump.main writes to System.out, so the stream is swapped for a buffer and restored
        // in finally, even when main throws.
        final PrintStream out = System.out;
        final ByteArrayOutputStream dump = new ByteArrayOutputStream();
        System.setOut(new PrintStream(dump, true));
        try {
            ThreadDump.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(dump.toString().contains(Thread.currentThread().getName()));

        final PrintStream err = System.err;
        final ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errors, true));
        try {
            // Only one dump is allowed, so two runs write "Full thread dump" to System.err once.
            // Splitting on the marker gives one more part than it has occurrences, unless the text
            // ends with it, since split drops trailing empty strings. The dump includes this
            // method's stack frame.
            final ThreaddumpRunnable runnable = new ThreaddumpRunnable();
            runnable.setDumpsAllowed(1);
            runnable.run();
            runnable.run();
        } finally {
            System.setErr(err);
        }
        assertEquals(1, errors.toString().split("Full thread dump").length - 1);
        assertTrue(errors.toString().contains("CacheAndStatisticsTest.threadDumpsListTheThreads("));
    }
}
