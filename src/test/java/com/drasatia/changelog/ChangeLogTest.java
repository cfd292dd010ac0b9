/*
 * Exercises the change-log daemon end to end, along with several of its helpers. Most tests start
 * ChangeLogServer on a free port, serving the XML files of a per-test entries folder. They then
 * boot the program through GlobalBus on a temporary copy of examples/changelog rewritten to use
 * that port, and watch its results as files under target/changelog, polling with waitFor. stopAll
 * tears down the buses and the server a test started. Other tests drive Daemon instances built in
 * daemon(), as well as PollTask, the HttpComponents client, DaemonLayout and the SafeRunnable
 * helpers.
 */
package com.drasatia.changelog;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import com.drasatia.common.changelog.MemoryStateStorage;
import com.drasatia.common.changelog.PollTask;
import com.drasatia.common.changelog.State;
import com.drasatia.common.util.ExecutorUtil;
import com.drasatia.common.util.thread.PrivilegedSafeRunnable;
import com.drasatia.common.util.thread.SafeRunnable;
import com.drasatia.common.util.thread.StopException;
import com.sun.net.httpserver.HttpServer;
import neo.nursery.Bus;
import neo.nursery.GlobalBus;
import neo.util.stats.HitCollector;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import stubs.changelog.ChangeLogServer;
import stubs.changelog.FolderAgent;

/**
 * The daemon as the program runs it from examples/changelog, against the stand-in change-log
 * server on a free loopback port.
 */
public class ChangeLogTest {

    /**
     * The folder whose agent-output, temporary-errors, permanent-errors and report.txt the tests
     * inspect. It is deleted before each test so that file counts start at zero.
     */
    private static final File WORK = new File("target/changelog");
    /**
     * Used by tests that call the server without the daemon, and matches the user and password the
     * server is started with.
     */
    private static final String AUTHORIZATION = "Basic " + Base64.getEncoder().encodeToString("reader:secret".getBytes());

    @Rule
    public TemporaryFolder mTemporary = new TemporaryFolder();

    private File mEntries;
    private ChangeLogServer mServer;
    /**
     * Every bus started, so that stopAll can destroy those the test left running.
     */
    private final List<Bus> mBuses = new ArrayList<Bus>();

    @Before
    public void cleanWork() throws Exception {
        FileUtils.deleteDirectory(WORK);
        mEntries = mTemporary.newFolder("entries");
    }

    @After
    public void stopAll() {
        for (Bus bus : mBuses) {
            // Skips buses the test already destroyed itself.
            if (!bus.isShutdown()) bus.destroy();
        }
        if (mServer != null) mServer.stop();
    }

    /** Starts the stand-in server on a free port; returns its change log's URL. */
    private String startServer() throws Exception {
        // Port 0 lets the system choose a free port, and getPort reports the one actually bound.
        mServer = new ChangeLogServer(mEntries, 0, "reader", "secret", 2);
        mServer.start();
        return "http://127.0.0.1:" + mServer.getPort() + "/changelog";
    }

    /** Starts the program on a copy of examples/changelog whose Daemon polls the stand-in server. */
    private Bus startProgram() throws Exception {
        final File folder = mTemporary.newFolder();
        FileUtils.copyDirectory(new File("examples/changelog"), folder);
        // Points the copied configuration at its own folder instead of the checked-in example.
        replace(new File(folder, "layers/MainDepot.properties"), "examples/changelog", folder.getAbsolutePath());
        // Only the port in the Daemon's change-log URL changes; the rest of the URL stays as
        // configured.
        replace(new File(folder, "changelog/Daemon.properties"), ":8931/", ":" + mServer.getPort() + "/");
        final Bus bus = GlobalBus.start(folder);
        mBuses.add(bus);
        return bus;
    }

    private static void replace(File pFile, String pOld, String pNew) throws Exception {
        // String.replace is literal, so dots and slashes in the paths need no escaping.
        FileUtils.writeStringToFile(pFile, FileUtils.readFileToString(pFile, "UTF-8").replace(pOld, pNew), "UTF-8");
    }

    private void addEntry(String pName) throws Exception {
        FileUtils.copyFile(new File("examples/entries", pName), new File(mEntries, pName));
    }

    private static List<String> list(String pFolder) {
        final String[] names = new File(WORK, pFolder).list();
        // A folder that does not exist yet gives an empty list instead of null, so waits may begin
        // before the daemon creates its folders.
        final List<String> list = names == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(names));
        // Sorted, so assertions on names do not depend on the order File.list returns.
        java.util.Collections.sort(list);
        return list;
    }

    private static void waitFor(BooleanSupplier pCondition) throws InterruptedException {
        // Polls up to 200 times, 100 ms apart, for about 20 seconds. The final assertion checks
        // the condition again, so a timeout fails the test.
        for (int i = 0; i < 200 && !pCondition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(pCondition.getAsBoolean());
    }

    @Test
    public void theDaemonHandsEachEntryOnceAndResumesAfterARestart() throws Exception {
        startServer();
        addEntry("0001.xml");
        addEntry("0004.xml");
        Bus bus = startProgram();
        waitFor(() -> list("agent-output").size() == 2);
        // The expected names show both the order in which the entries were handed over and the
        // root element of each entry.
        assertEquals(Arrays.asList("0001-entry.xml", "0002-deleted-entry.xml"), list("agent-output"));
        assertTrue(FileUtils.readFileToString(new File(WORK, "agent-output/0001-entry.xml"), "UTF-8").contains("urn:example:1"));
        // Destroyed and then restarted on the same work folder, to check that the daemon resumes
        // from its saved position.
        bus.destroy();

        startProgram();
        // After the restart, nothing already handed over may appear again.
        Thread.sleep(2500);
        assertEquals(2, list("agent-output").size());
        // A new entry added while the program runs is handed over once.
        FileUtils.writeStringToFile(new File(mEntries, "0005.xml"),
                "<entry xmlns=\"http://www.w3.org/2005/Atom\"><id>urn:example:5</id><updated>2026-01-05T10:00:00Z</updated></entry>", "UTF-8");
        waitFor(() -> list("agent-output").size() == 3);
        // An entry with the same id but a later update is handed over again as its own output, so
        // the count reaches 4.
        FileUtils.writeStringToFile(new File(mEntries, "0006.xml"),
                "<entry xmlns=\"http://www.w3.org/2005/Atom\"><id>urn:example:5</id><updated>2026-01-06T10:00:00Z</updated></entry>", "UTF-8");
        waitFor(() -> list("agent-output").size() == 4);
        // Waits once more to make sure the new entries are not handed over twice.
        Thread.sleep(2500);
        assertEquals(Arrays.asList("0001-entry.xml", "0002-deleted-entry.xml", "0003-entry.xml", "0004-entry.xml"), list("agent-output"));
    }

    @Test
    public void temporaryFailuresAreRetriedAndPermanentOnesKept() throws Exception {
        startServer();
        addEntry("0002.xml");
        addEntry("0003.xml");
        startProgram();
        // Both conditions together mean the temporary failure was retried and succeeded, which
        // deleted its saved copy.
        waitFor(() -> list("agent-output").size() == 1 && list("temporary-errors").isEmpty());
        // The name follows ProcessTask's rule: the root element, then the id with ":" replaced by
        // "_".
        assertEquals(Arrays.asList("entry-urn_example_3.xml"), list("permanent-errors"));
        // The only output holds urn:example:2, so the permanently failed entry never reached the
        // agent's output.
        assertTrue(FileUtils.readFileToString(new File(WORK, "agent-output/0001-entry.xml"), "UTF-8").contains("urn:example:2"));
        Thread.sleep(2500);
        // No further outputs after more polling, so the permanent failure is not retried.
        assertEquals(1, list("agent-output").size());
    }

    @Test
    public void theReporterShowsEntriesAndRequests() throws Exception {
        startServer();
        addEntry("0001.xml");
        final Bus bus = startProgram();
        // Also waits for report.txt, which only the Reporter's scheduled task writes.
        waitFor(() -> list("agent-output").size() == 1 && new File(WORK, "report.txt").exists());
        final Reporter reporter = (Reporter) bus.lookup("/changelog/Reporter");
        final String report = reporter.getReport("text/plain");
        // Text lines read "name: report", so daemon-entries and daemon-changeLog are names under
        // which sources were added to this Reporter.
        assertTrue(report, report.contains("daemon-entries: Entries: Since last sample: 1 entries"));
        assertTrue(report, report.contains("daemon-changeLog: Change log requests"));
        // The JSON report is keyed by the same names, and one handed-over entry counts one hit.
        assertEquals(1, new org.json.JSONObject(reporter.getReport("application/json")).getJSONObject("daemon-entries").getInt("hits"));
    }

    /**
     * Builds a Daemon with every setting valid and its own folders, so that a test can break
     * exactly one setting.
     */
    private Daemon daemon(String pUrl, String pPassword) throws Exception {
        final Daemon daemon = new Daemon();
        daemon.setUrl(new URL(pUrl));
        daemon.setUsername("reader");
        daemon.setPassword(pPassword);
        daemon.setDirection("next");
        daemon.setBootstrapDelay(1);
        daemon.setPollInterval(1);
        // Long enough that no temporary-error retry happens during a test.
        daemon.setTemporaryErrorPollInterval(60);
        final File folder = mTemporary.newFolder();
        daemon.setStateFile(new File(folder, "state.properties"));
        daemon.setTemporaryErrorsFolder(new File(folder, "temporary"));
        daemon.setPermanentErrorsFolder(new File(folder, "permanent"));
        final FolderAgent agent = new FolderAgent();
        agent.setOutputFolder(new File(folder, "output"));
        // Started before it is set on the daemon; the missing-settings test swaps in a fresh,
        // unstarted FolderAgent to check that such an agent is refused.
        agent.doStartService();
        daemon.setAgent(agent);
        daemon.setHttpClient(new HttpClient());
        daemon.setEntriesHitCollector(new HitCollector());
        daemon.setChangeLogHitCollector(new HitCollector());
        daemon.setReporter(new Reporter());
        return daemon;
    }

    @Test
    public void failedRequestsStopOrRetryPollingByTheirOutcome() throws Exception {
        // A local server that answers every request with 503 and an empty body.
        final HttpServer unavailable = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        unavailable.createContext("/", exchange -> { exchange.sendResponseHeaders(503, -1); exchange.close(); });
        unavailable.start();
        final int closedPort;
        // The socket is bound and closed at once, leaving a free port that nothing listens on, so
        // connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        final String changeLog = startServer();
        // In order: wrong password, wrong path, an unresolvable host under the reserved .invalid
        // domain, an always-503 server, and a refused connection.
        final List<Daemon> daemons = Arrays.asList(
                daemon(changeLog, "wrong"),
                daemon(changeLog.replace("/changelog", "/elsewhere"), "secret"),
                daemon("http://no-such-host.invalid/changelog", "secret"),
                daemon("http://127.0.0.1:" + unavailable.getAddress().getPort() + "/changelog", "secret"),
                daemon("http://127.0.0.1:" + closedPort + "/changelog", "secret"));
        for (Daemon daemon : daemons) daemon.doStartService();
        // Waits only for the two daemons expected to retry; by then the others have had time to
        // stop.
        waitFor(() -> daemons.get(3).getChangeLogHitCollector().getMisses() >= 3
                && daemons.get(4).getChangeLogHitCollector().getMisses() >= 3);
        for (Daemon daemon : daemons) daemon.doStopService();
        unavailable.stop(0);

        // Exactly one miss means polling stopped after the first failure.
        assertEquals("401 stops polling", 1, daemons.get(0).getChangeLogHitCollector().getMisses());
        assertEquals("404 stops polling", 1, daemons.get(1).getChangeLogHitCollector().getMisses());
        assertEquals("an unknown host stops polling", 1, daemons.get(2).getChangeLogHitCollector().getMisses());
        assertTrue("503 is retried", daemons.get(3).getChangeLogHitCollector().getMisses() >= 3);
        assertTrue("a refused connection is retried", daemons.get(4).getChangeLogHitCollector().getMisses() >= 3);
    }

    @Test
    public void eachMissingSettingRefusesTheStart() throws Exception {
        // Each breaker removes or invalidates one setting; for example, an empty password counts
        // as missing and a zero interval as invalid.
        final List<Consumer<Daemon>> breakers = Arrays.asList(
                d -> d.setUsername(null), d -> d.setPassword(""), d -> d.setUrl(null), d -> d.setAgent(null),
                d -> d.setAgent(new FolderAgent()), d -> d.setHttpClient(null), d -> d.setEntriesHitCollector(null),
                d -> d.setChangeLogHitCollector(null), d -> d.setReporter(null), d -> d.setPollInterval(0),
                d -> d.setBootstrapDelay(0), d -> d.setTemporaryErrorPollInterval(0), d -> d.setStateFile(null),
                d -> d.setTemporaryErrorsFolder(null), d -> d.setPermanentErrorsFolder(null));
        // Counts threads before and after, so that a refused start is shown to leave no threads
        // behind.
        final long threads = countDaemonThreads();
        for (Consumer<Daemon> breaker : breakers) {
            final Daemon daemon = daemon("http://127.0.0.1:1/changelog", "secret");
            breaker.accept(daemon);
            try {
                daemon.doStartService();
                // Reached only when the start succeeds. The AssertionError it throws is not an
                // IllegalArgumentException, so it passes the catch and fails the test.
                fail();
            } catch (IllegalArgumentException expected) {
            }
            // The state after a failed start must not be RUNNING.
            assertFalse(daemon.isServiceRunning());
        }
        assertEquals(threads, countDaemonThreads());
    }

    private static long countDaemonThreads() {
        // Counts live threads by name prefix across the whole JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Daemon-ChangeLog-agent")).count();
    }

    @Test
    public void theLayoutWritesMessageAndCause() {
        final LoggingEvent event = new LoggingEvent("x", Logger.getLogger("x"), Level.ERROR, "failed", new RuntimeException("boom"));
        // Expects the message and the cause's message in quotes, then the platform line separator,
        // with no time, level or logger name.
        assertEquals(" - failed: 'boom'" + System.getProperty("line.separator"), new DaemonLayout().format(event));
    }

    @Test
    public void pollTaskWalksPreviousFromTheHeadAndNextFromTheTail() throws Exception {
        // Five entries, whose ids are 1 to 5.
        for (int i = 1; i <= 5; i++) {
            FileUtils.writeStringToFile(new File(mEntries, i + ".xml"),
                    "<entry xmlns=\"http://www.w3.org/2005/Atom\"><id>" + i + "</id><updated>t</updated></entry>", "UTF-8");
        }
        final List<String> ids = new ArrayList<String>();
        final MemoryStateStorage storage = new MemoryStateStorage();
        final String changeLog = startServer();
        // Starts polling at page=1, which is neither the head nor the tail, and fetches each page
        // with the Authorization header.
        final PollTask task = new PollTask(new URI(changeLog + "?page=1"), storage,
                uri -> {
                    final HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
                    connection.setRequestProperty("Authorization", AUTHORIZATION);
                    return connection.getInputStream();
                },
                element -> ids.add(element.getFirstChildElement("id", "http://www.w3.org/2005/Atom").getValue()));
        task.run();
        // The starting page's entries come first, then those of the earlier page walked back to
        // the head, then those of the later page up to the tail.
        assertEquals(Arrays.asList("3", "4", "1", "2", "5"), ids);
        final State state = storage.load();
        // The stored state keeps page=0 as the head and page=2 as the tail.
        assertEquals(new URI(changeLog + "?page=0"), state.getHeadURI());
        assertEquals(new URI(changeLog + "?page=2"), state.getTailURI());
        // A JSON round trip must give back an equal state.
        assertEquals(state, State.fromJSON(state.toJSON()));
    }

    @Test
    public void theHttpComponentsClientExecutesRequests() throws Exception {
        final com.drasatia.httpcomponents.HttpClient client = new com.drasatia.httpcomponents.HttpClient();
        client.doStartService();
        final HttpGet get = new HttpGet(startServer());
        get.setHeader("Authorization", AUTHORIZATION);
        try (CloseableHttpResponse response = client.execute(get)) {
            assertEquals(200, response.getStatusLine().getStatusCode());
            // The change log URL serves an Atom feed to an authorized request.
            assertTrue(IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8).contains("<feed"));
        }
        client.doStopService();
    }

    @Test
    public void safeRunnablesSwallowFailuresButPassStopOn() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        new SafeRunnable() {
            // The exception is swallowed by run, so the next statement is still reached.
            protected void safeRun() { runs.incrementAndGet(); throw new IllegalStateException("swallowed"); }
        }.run();
        try {
            new PrivilegedSafeRunnable() {
                // A StopException is not swallowed and leaves run.
                protected void runPrivileged() { runs.incrementAndGet(); throw new StopException("stop"); }
            }.run();
            fail();
        } catch (StopException expected) {
        }
        // Both bodies ran despite their exceptions.
        assertEquals(2, runs.get());

        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final CountDownLatch started = new CountDownLatch(1);
        executor.submit(() -> { started.countDown(); try { Thread.sleep(60000); } catch (InterruptedException e) { runs.incrementAndGet(); } });
        // Waits until the task is sleeping, so the shutdown has to interrupt a running task.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        ExecutorUtil.shutdown(executor, 1, Logger.getLogger(getClass()), getClass());
        assertTrue(executor.isTerminated());
        // The third increment can only come from the interrupt, which shows the helper interrupted
        // the running task and the executor terminated.
        assertEquals(3, runs.get());
    }
}
