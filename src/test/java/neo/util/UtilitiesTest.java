/*
 * Tests a wide set of utility classes, mostly through direct calls and assertions on their
 * results. HTTP fetching runs against an embedded server on the loopback address, and IPTC parsing
 * reads a JPEG assembled byte by byte. Other tests cover zip extraction and compression, URL,
 * stream, string and date helpers, schedules, transformers, collections, trees, URI templates,
 * JSON maps and broadcasters. The TemporaryFolder rule supplies a scratch directory for each test,
 * and captureOut collects what command-line main methods print. One test starts its own component
 * bus to reach the list appender and global properties components.
 */
package neo.util;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import com.drasatia.common.broadcast.AbstractBroadcaster;
import com.drasatia.common.broadcast.AsynchronousBroadcaster;
import com.drasatia.common.broadcast.MultiplexSynchronousBroadcaster;
import com.drasatia.common.broadcast.PredicateSubscriber;
import com.drasatia.common.broadcast.SynchronousBroadcaster;
import com.drasatia.common.io.DeleteOnCloseFileInputStream;
import com.drasatia.common.util.BinaryUtil;
import com.drasatia.common.util.CaseInsensitiveMapWrapper;
import com.drasatia.common.util.ColorUtil;
import com.drasatia.common.util.JSONMap;
import com.drasatia.common.util.LocaleUtil;
import com.drasatia.common.util.NetUtil;
import com.drasatia.common.util.NormalizationUtil;
import com.drasatia.common.util.TagUtils;
import com.drasatia.common.util.URIListUtil;
import com.drasatia.common.util.URIUtil;
import com.drasatia.common.util.building.Building;
import com.drasatia.common.util.transformers.StringISO8601DateTimeTransformer;
import com.drasatia.common.util.tree.AbstractTree;
import com.drasatia.common.util.tree.Relationships;
import com.drasatia.common.util.uri.Template;
import com.sun.net.httpserver.HttpServer;
import neo.nursery.Bus;
import neo.nursery.GlobalBus;
import neo.util.article.FieldUtils;
import neo.util.article.Schedule;
import neo.util.article.ScheduleUtil;
import neo.util.collection.ArrayListSet;
import neo.util.collection.FetchList;
import neo.util.collection.StringIntegerTransformer;
import neo.util.collection.StringNumberTransformer;
import neo.util.collection.TransformingList;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SerializationUtils;
import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilitiesTest {

    /**
     * JUnit creates a new folder before each test and deletes it and its contents afterwards.
     */
    @Rule
    public TemporaryFolder mTemporary = new TemporaryFolder();

    /**
     * Swaps System.out for a buffer while pRun runs and restores it in finally, even if pRun
     * throws. Output printed by any thread in that time is captured, and the bytes are turned into
     * text with the platform default charset.
     */
    private static String captureOut(Runnable pRun) {
        final PrintStream out = System.out;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            pRun.run();
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    @Test
    public void getUrlFetchesWithAndWithoutBasicAuthentication() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress; a backlog
        // of 0 uses the system default.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The Basic scheme's header value: "Basic " followed by the Base64 of "user:secret".
        final String expected = "Basic " + java.util.Base64.getEncoder().encodeToString("user:secret".getBytes());
        // Requests for /open are always answered; other paths need the exact Basic header, or they
        // get 401 with a WWW-Authenticate challenge and the body "denied".
        server.createContext("/", exchange -> {
            final boolean open = exchange.getRequestURI().getPath().equals("/open");
            final boolean authorized = expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
            if (!open && !authorized) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"test\"");
            }
            final byte[] body = (open || authorized ? "content of " + exchange.getRequestURI().getPath() : "denied").getBytes();
            exchange.sendResponseHeaders(open || authorized ? 200 : 401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            final String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // With a user, password and URL, main prints the body followed by a line break; with a
            // URL alone it sends no credentials, which /open does not need.
            assertEquals("content of /secret\n", captureOut(() -> GetUrl.main(new String[] {"user", "secret", base + "/secret"})));
            assertEquals("content of /open\n", captureOut(() -> GetUrl.main(new String[] {base + "/open"})));
            // A request built with no credentials reaches the protected path and gets 401, while
            // getUrl with credentials returns the body without a trailing line break.
            assertEquals(401, GetUrl.service(new GetUrl.Request(base + "/secret")).getResponseCode());
            assertEquals("content of /secret", GetUrl.getUrl(base + "/secret", "user", "secret"));
        } finally {
            server.stop(0);
        }
    }

    /**
     * A JPEG carrying an IPTC block (Photoshop APP13 segment) with an object name and a caption.
     */
    private File jpegWithIptc() throws IOException {
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8 by 8 black image gives a small, valid JPEG to splice into.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        final byte[] image = jpeg.toByteArray();

        final ByteArrayOutputStream iptc = new ByteArrayOutputStream();
        for (Object[] record : new Object[][] {{5, "Harbour"}, {120, "Boats & <nets>"}}) {
            final byte[] value = ((String) record[1]).getBytes(StandardCharsets.UTF_8);
            // Each IPTC dataset is the tag byte 0x1C, record 2, the dataset number and a two-byte
            // length whose high byte is 0, so each value must stay under 256 bytes. The numbers 5
            // and 120 appear in the output as ids 2:5 and 2:120.
            iptc.write(new byte[] {0x1C, 2, (byte) (int) (Integer) record[0], 0, (byte) value.length});
            iptc.write(value);
        }
        // The two datasets take 5 + 7 and 5 + 14 bytes, 31 in all, so one padding byte gives the
        // even length of 32.
        if (iptc.size() % 2 == 1) iptc.write(0);
        final ByteArrayOutputStream resource = new ByteArrayOutputStream();
        // The resource starts with the "Photoshop 3.0" header and its NUL, then "8BIM", the
        // resource id 4,4, an empty two-byte name and a four-byte size. Only the size's low byte
        // is set, so the IPTC block must stay under 256 bytes.
        resource.write("Photoshop 3.0\0".getBytes(StandardCharsets.US_ASCII));
        resource.write("8BIM".getBytes(StandardCharsets.US_ASCII));
        resource.write(new byte[] {4, 4, 0, 0, 0, 0, 0, (byte) iptc.size()});
        resource.write(iptc.toByteArray());

        final File file = mTemporary.newFile("image.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The new segment goes right after the two-byte start-of-image marker, and the rest of
            // the image follows it unchanged.
            out.write(image, 0, 2);
            // A JPEG segment's length counts its own two bytes: 14 + 4 + 8 + 32 = 58 bytes of
            // resource give 60, written high byte first, and the cast to byte keeps the low eight
            // bits.
            final int length = resource.size() + 2;
            out.write(new byte[] {(byte) 0xFF, (byte) 0xED, (byte) (length >> 8), (byte) length});
            out.write(resource.toByteArray());
            out.write(image, 2, image.length - 2);
        }
        return file;
    }

    @Test
    public void iptcParserPrintsTheFieldsAsXml() throws Exception {
        // main prints the datasets as XML with &, < and > escaped. Parsing the trimmed output with
        // XOM checks that it is well formed and that its root element is io.
        final String path = jpegWithIptc().getPath();
        final String xml = captureOut(() -> {
            try {
                IPTCParser.main(new String[] {path});
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(xml, xml.contains("<IPTC id=\"2:5\">Harbour</IPTC>"));
        assertTrue(xml, xml.contains("<IPTC id=\"2:120\">Boats &amp; &lt;nets&gt;</IPTC>"));
        nu.xom.Document document = new nu.xom.Builder().build(new StringReader(xml.trim()));
        assertEquals("io", document.getRootElement().getLocalName());
    }

    @Test
    public void zipUtilListsExtractsAndRefusesClimbingEntries() throws Exception {
        final File zip = mTemporary.newFile("a.zip");
        // Two entries under different folders let the test check that extracting with the prefix
        // "docs" writes only docs/a.txt.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("docs/a.txt"));
            out.write("alpha".getBytes());
            out.putNextEntry(new ZipEntry("other/b.txt"));
            out.write("beta".getBytes());
        }
        final File target = mTemporary.newFolder("target");
        try (ZipFile file = new ZipFile(zip)) {
            assertEquals(Arrays.asList("docs/a.txt", "other/b.txt"), ZipUtil.getEntries(file));
            ZipUtil.extract(file, target, "docs");
        }
        assertEquals("alpha", FileUtils.readFileToString(new File(target, "docs/a.txt"), "UTF-8"));
        assertFalse(new File(target, "other/b.txt").exists());

        final File evil = mTemporary.newFile("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil))) {
            // An entry whose name climbs out with "../" must make extract throw IOException and
            // leave no file next to the target folder.
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write("x".getBytes());
        }
        try (ZipFile file = new ZipFile(evil)) {
            ZipUtil.extract(file, target, "");
            fail();
        } catch (IOException expected) {
        }
        assertFalse(new File(target.getParentFile(), "escaped.txt").exists());

        final String text = "Some text to compress \u00e6\u00f8\u00e5 ";
        assertEquals(text, ZipUtil.decompress(ZipUtil.compress(text)));
        // Input that is not gzip decompresses to the empty string instead of throwing.
        assertEquals("", ZipUtil.decompress("not gzip".getBytes()));
        assertEquals("hi \u00e6", ZipUtil.decompress2(ZipUtil.compress2("hi \u00e6")));
        // 1023 ASCII bytes place the two UTF-8 bytes of the final character at offsets 1023 and
        // 1024, across a 1024-byte boundary; the round trip must still give back the character
        // whole.
        assertEquals("a".repeat(1023) + "\u00e6", ZipUtil.decompress2(ZipUtil.compress2("a".repeat(1023) + "\u00e6")));
        assertEquals(text.repeat(10), new GZIPString(text.repeat(10), 10).toString());

        final File input = mTemporary.newFile("input.txt");
        FileUtils.writeStringToFile(input, text, "UTF-8");
        // These properties set the benchmark in ZipUtil.main to one iteration each; its report
        // must be exactly two lines.
        System.setProperty("decompressiterations", "1");
        System.setProperty("compressiterations", "1");
        final String report = captureOut(() -> {
            try {
                ZipUtil.main(new String[] {input.getPath(), "", "3"});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(2, report.split("\n").length);
    }

    @Test
    public void urlKitRewritesUrls() {
        assertEquals("http://www/test/test.jhtml\n", captureOut(() -> URLKit.main(new String[0])));
        assertEquals("a%20b%20c", URLKit.encodePath("a b c"));
        // concat adds one slash between the parts whether or not the base ends in one.
        assertEquals("http://x/a/b", URLKit.concat("http://x/a", "b"));
        assertEquals("http://x/a/b", URLKit.concat("http://x/a/", "b"));
        assertEquals("a-b-c", URLKit.replace("a.b.c", '.', "-"));
    }

    @Test
    public void streamUtilReadsWritesAndWrapsFailures() throws Exception {
        final File file = new File(mTemporary.getRoot(), "text.txt");
        // Writes and reads text with a non-ASCII character, so the two calls must agree on the
        // encoding.
        StreamUtil.writeString("line one\u00e6", file);
        assertEquals("line one\u00e6", StreamUtil.readString(file));
        assertArrayEquals("abc".getBytes(), StreamUtil.readBinary(new ByteArrayInputStream("abc".getBytes())));
        final InputStream chunks = new ByteArrayInputStream("abcdef".getBytes());
        final char[] chunk = new char[3];
        // The first call fills the buffer with "abc"; the second returns 3 and overwrites it with
        // "def".
        StreamUtil.readChar(chunks, chunk);
        assertEquals(3, StreamUtil.readChar(chunks, chunk));
        assertEquals("def", new String(chunk));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtil.writeObject(new ArrayList<String>(Arrays.asList("x")), out);
        assertEquals(Arrays.asList("x"), StreamUtil.readObject(new ByteArrayInputStream(out.toByteArray())));
        try {
            // A missing file comes back as NestedException wrapping the IOException, not as the
            // IOException itself.
            StreamUtil.readBinary(new File(mTemporary.getRoot(), "missing"));
            fail();
        } catch (NestedException expected) {
            assertTrue(expected.getCause() instanceof IOException);
        }
    }

    @Test
    public void stringFileAndMailHelpers() {
        // With these flags the value "2" comes back as Integer 2; the three-argument form maps a
        // key that has no separator, such as flag, to the empty string.
        final Map<?, ?> map = StringUtil.parseStringMap("a=1&b=2", "&", "=", false, true);
        assertEquals(2, map.get("b"));
        assertEquals("", StringUtil.parseStringMap("a=1&flag", "&", "=").get("flag"));
        assertTrue(StringUtil.getBoolean("Yes", false));
        // A blank string yields the default, but an unrecognised word such as "nope" yields false
        // even with a default of true.
        assertTrue(StringUtil.getBoolean(" ", true));
        assertFalse(StringUtil.getBoolean("nope", true));
        assertEquals("&lt;b&gt; &amp; x", StringUtil.escapeHtmlLight("<b> & x"));
        // 3723000 ms is 3723 s, that is 1 h, 2 min and 3 s, which is shown as 01:02:03.
        assertTrue(StringUtil.formatDuration(3723000L).contains("01:02:03"));
        assertFalse(FileUtil.legalize("a/b:c?.txt").matches(".*[/:?].*"));
        assertTrue(MailUtil.isValidEmailAddress("someone@example.org"));
        assertFalse(MailUtil.isValidEmailAddress("not an address"));
    }

    /**
     * Reads dates in the default time zone, the one in which DateRange and DateRange2 results are
     * checked.
     */
    private static Calendar calendar(Date pDate) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(pDate);
        return calendar;
    }

    @Test
    public void dateRangesParseDaysAndHours() throws Exception {
        // "+3" runs from the start of March 10 to the last hour of March 13; "-2" in front of a
        // date starts the range two days earlier, on March 8; "+12h" spans exactly 12 hours.
        final DateRange days = new DateRange("10.03.2007 +3");
        assertEquals(10, calendar(days.getStartTime()).get(Calendar.DAY_OF_MONTH));
        assertEquals(0, calendar(days.getStartTime()).get(Calendar.HOUR_OF_DAY));
        assertEquals(13, calendar(days.getEndTime()).get(Calendar.DAY_OF_MONTH));
        assertEquals(23, calendar(days.getEndTime()).get(Calendar.HOUR_OF_DAY));
        final DateRange back = new DateRange("-2 10.03.2007");
        assertEquals(8, calendar(back.getStartTime()).get(Calendar.DAY_OF_MONTH));
        final DateRange hours = new DateRange("10.03.2007 +12h");
        assertEquals(12 * 3600 * 1000L, hours.getEndTime().getTime() - hours.getStartTime().getTime());
        try {
            // April has 30 days, so April 31 is refused with IllegalArgumentException.
            new DateRange("31.04.2007");
            fail();
        } catch (IllegalArgumentException expected) {
        }

        final DateRange2 range = new DateRange2("21/03/2007 +2");
        assertEquals(21, calendar(range.getStartTime()).get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.MARCH, calendar(range.getStartTime()).get(Calendar.MONTH));
        assertTrue(range.getEndTime().after(range.getStartTime()));
        // A five-digit first field is accepted, while text with no date or a bare number must
        // throw ParseException.
        new DateRange2("12345.03.04");
        for (String unreadable : new String[] {"foo bar baz", "123"}) {
            try {
                new DateRange2(unreadable);
                fail(unreadable);
            } catch (java.text.ParseException expected) {
            }
        }
    }

    @Test
    public void schedulesRoundTripThroughXml() {
        // A schedule built from null XML is filled through setters, and the XML round trip must
        // keep its end time, recurrence type and occurrence count.
        final Schedule schedule = new Schedule(null);
        schedule.setStartTime(960000L);
        schedule.setEndTime(1980000L);
        schedule.setRecurrenceType(Schedule.DAILY);
        schedule.setRecurrenceOccurrences(960000L, 5);
        final Schedule copy = new Schedule(schedule.getScheduleXml());
        assertEquals(Long.valueOf(1980000L), copy.getEndTime());
        assertEquals(Schedule.DAILY, copy.getRecurrenceType());
        assertEquals(5, copy.getRangeOccurrences());
        final Schedule unranged = new Schedule(null);
        unranged.setStartTime(960000L);
        unranged.setRecurrenceType(Schedule.WEEKLY);
        // Even with a range start of 0 the occurrence count of 3 survives the round trip.
        unranged.setRecurrenceOccurrences(0L, 3);
        assertEquals(3, new Schedule(unranged.getScheduleXml()).getRangeOccurrences());
        final String[] selections = {"a & b", "<c>"};
        // Encoding and then decoding the selections must give back values that contain & and <.
        assertArrayEquals(selections, FieldUtils.getEnumeration(FieldUtils.getEnumeration(selections)));

        final Calendar calendar = Calendar.getInstance();
        calendar.set(2020, Calendar.MAY, 17, 13, 45, 30);
        // Calendar.set leaves the current milliseconds in place, so the joined date is compared
        // with the original in whole seconds.
        final Date joined = ScheduleUtil.getDateTime(ScheduleUtil.getDatePart(calendar.getTime()), ScheduleUtil.getTimePart(calendar.getTime()));
        assertEquals(calendar.getTime().getTime() / 1000, joined.getTime() / 1000);
    }

    @Test
    public void twoWayTransformersConvertBothWays() {
        final StringIntegerTransformer integers = new StringIntegerTransformer();
        // The argument's type picks the direction: a String becomes an Integer and an Integer
        // becomes a String; a Double is refused.
        assertEquals(42, integers.transform("42"));
        assertEquals("42", integers.transform(42));
        try {
            integers.transform(1.5);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        final StringISO8601DateTimeTransformer dates = new StringISO8601DateTimeTransformer();
        final Date date = (Date) dates.transform("2020-05-17T13:45:30Z");
        // 2020-05-17 is 18399 days after the epoch, and 18399 × 86400 + 49530 seconds for 13:45:30
        // gives 1589723130 s.
        assertEquals(1589723130000L, date.getTime());
        assertEquals("2020-05-17T13:45:30Z", dates.transform(date));
    }

    @Test
    public void collectionsTransformSortFetchAndForget() {
        final StringIntegerTransformer integers = new StringIntegerTransformer();
        final List<Object> backing = new ArrayList<Object>();
        // The list stores the transformer's String form in the backing list and hands back
        // Integers, so 7 is kept as "7".
        final TransformingList list = new TransformingList(backing, integers, integers);
        list.add(7);
        assertEquals("7", backing.get(0));
        assertEquals(7, list.get(0));

        // The set keeps insertion order and drops the second b. After b is removed through the
        // iterator and added again, it moves behind a, and an add through the tailSet view reaches
        // the set itself, giving a, b, c.
        final ArrayListSet<String> set = new ArrayListSet<String>(Arrays.asList("b", "a", "b"));
        assertEquals(Arrays.asList("b", "a"), new ArrayList<String>(set));
        assertEquals("b", set.first());
        final Iterator<String> iterator = set.iterator();
        iterator.next();
        iterator.remove();
        assertFalse(set.contains("b"));
        assertTrue(set.add("b"));
        set.tailSet("a").add("c");
        assertTrue(set.contains("c"));
        assertFalse(set.add("c"));
        assertEquals(Arrays.asList("a", "b", "c"), new ArrayList<String>(set));
        // headSet excludes its bound, so the head set of a set holding only "x" before "x" is
        // empty.
        assertTrue(neo.util.collection.Collections.singletonSortedSet("x").headSet("x").isEmpty());
        assertEquals(new BigDecimal("1.5"), new StringNumberTransformer().transform("1.5"));

        final List<Integer> fetched = new ArrayList<Integer>();
        // Items are fetched by id only when read: get(1) reaches id 1, so the fetcher has been
        // called once, with 1.
        final FetchList<String> fetchList = new FetchList<String>(id -> { fetched.add(id); return "item" + id; }, new int[] {3, 1});
        assertEquals("item1", fetchList.get(1));
        assertEquals(Arrays.asList(1), fetched);
        assertNull(fetchList.removeObjectWithId(9));
        @SuppressWarnings("unchecked")
        final FetchList<String> failing = (FetchList<String>) SerializationUtils.clone(new FetchList<String>(id -> { throw new IllegalStateException(); }, new int[] {1}));
        assertNull(failing.get(0));
    }

    @Test
    public void listAppenderAndGlobalPropertiesRunAsComponents() throws Exception {
        // A separate bus for this test, destroyed in finally along with the test property.
        final Bus bus = GlobalBus.start(new File("src/test/resources/nursery"));
        try {
            final ListAppender appender = (ListAppender) bus.lookup("/util/ListAppender");
            final Logger logger = Logger.getLogger("test.listappender");
            for (String message : new String[] {"one", "two", "three"}) {
                logger.warn(message);
            }
            // After three warnings the appender's log holds the newest two messages, newest first,
            // between "<ul>" and "</ul>".
            assertEquals(Arrays.asList("<ul>", "three", "two", "</ul>"), appender.getLog());
            // A Properties subclass is installed as the system properties; looking up
            // GlobalProperties must replace it with a plain Properties that still holds
            // test.global.
            final java.util.Properties subclass = new java.util.Properties() { };
            subclass.putAll(System.getProperties());
            subclass.setProperty("test.global", "kept");
            System.setProperties(subclass);
            bus.lookup("/util/GlobalProperties");
            assertEquals(java.util.Properties.class, System.getProperties().getClass());
            assertEquals("kept", System.getProperty("test.global"));
        } finally {
            System.clearProperty("test.global");
            bus.destroy();
        }
    }

    /**
     * A tree over path names: "" is the root, "/a" its child, "/a/b" a grandchild.
     */
    static class PathTree extends AbstractTree<String> {
        /**
         * Maps each parent path to its child paths in the order they were given.
         */
        private final Map<String, List<String>> mChildren = new HashMap<String, List<String>>();

        PathTree(String... pPaths) {
            for (String path : pPaths) {
                mChildren.computeIfAbsent(getParentOf(path), parent -> new ArrayList<String>()).add(path);
            }
        }

        public String getRoot() { return ""; }
        /**
         * Cuts at the last '/': "/a/x" gives "/a" and "/a" gives the root ""; the root itself has
         * no parent, so it gives null.
         */
        public String getParentOf(String pNode) { return pNode.isEmpty() ? null : pNode.substring(0, pNode.lastIndexOf('/')); }
        /**
         * Only leaves have no entry in mChildren, so this must be called with an index below
         * getChildCount.
         */
        public String getChildOf(String pNode, int pIndex) { return mChildren.get(pNode).get(pIndex); }
        public int getChildCount(String pNode) { return mChildren.containsKey(pNode) ? mChildren.get(pNode).size() : 0; }
    }

    @Test
    public void treesWalkAndRelate() {
        final PathTree tree = new PathTree("/a", "/a/x", "/a/y", "/b", "/b/z");
        final List<String> walked = new ArrayList<String>();
        // The full view walks depth first, parent before children, starting at the root.
        for (String node : tree.getRecursiveView()) {
            walked.add(node);
        }
        assertEquals(Arrays.asList("", "/a", "/a/x", "/a/y", "/b", "/b/z"), walked);
        final List<String> shallow = new ArrayList<String>();
        // These arguments give only the root's children, /a and /b, without the root.
        for (String node : tree.getRecursiveView(1, false)) {
            shallow.add(node);
        }
        assertEquals(Arrays.asList("/a", "/b"), shallow);
        assertTrue(tree.relationships("/a", "/a/y").isChild());
        assertTrue(tree.relationships("/a/y", "/a").isParent());
        assertTrue(tree.relationships("/a/x", "/a/y").isSibling());
        assertTrue(tree.relationships("/a/x", "/b/z").isUnrelated());
        assertEquals("/a/x", tree.getPreviousOf("/a/y"));

        // The third item names a parent that was never added, yet it is still counted and is
        // visited last.
        final Building<String> building = new Building<String>();
        building.add("hall", "porter", null);
        building.add("kitchen", "cook", "hall");
        building.add("garden", "gardener", "nowhere");
        assertEquals(3, building.size());
        final List<String> workers = new ArrayList<String>();
        building.accept(workers::add);
        assertEquals(Arrays.asList("porter", "cook", "gardener"), workers);
    }

    @Test
    public void uriTemplatesAndUtilities() throws Exception {
        final Template template = new Template("/q/{section}/{id}");
        final Map<String, Object> values = new HashMap<String, Object>();
        values.put("section", "news");
        values.put("id", "$1 a");
        // Values are percent-encoded as they are filled in: the space in "$1 a" becomes %20 and $
        // is kept. A list fills placeholders by position.
        assertEquals("/q/news/$1%20a", template.expand(values));
        assertEquals("/q/$1%20a/x", template.expand(Arrays.asList("$1 a", "x")));
        assertEquals("news", template.extract("/q/news/42").get("section"));
        assertEquals("2", new Template("/search?q={term}&page={n}").extract("/search?q=boats&page=2").get("n"));
        // The "." in the template matches only a literal dot, so "reportXpdf" does not match and
        // the result is empty.
        assertTrue(new Template("/files/{name}.pdf").extract("/files/reportXpdf").isEmpty());
        values.remove("id");
        // The Unset mode decides what happens to a placeholder without a value: EMPTY drops it,
        // IGNORE keeps {id} as written, FAIL throws IllegalArgumentException.
        assertEquals("/q/news/", template.expand(values, Template.Unset.EMPTY));
        assertEquals("/q/news/{id}", template.expand(values, Template.Unset.IGNORE));
        try {
            template.expand(values, Template.Unset.FAIL);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        assertEquals("a%09b", URIUtil.encode("a\tb"));
        // The emoji is one code point, U+1F600, whose four UTF-8 bytes are percent-encoded one by
        // one.
        assertEquals("tag%20%F0%9F%98%80", URIUtil.encode("tag \uD83D\uDE00"));
        assertEquals("a\tb", URIUtil.decode(URIUtil.encode("a\tb")));
        assertEquals("\u00e6 x", URIUtil.decode(URIUtil.encode("\u00e6 x")));
        // Plain URI.resolve would give /news/sport/sport/article.html; absolutize must not repeat
        // the sport segment, and "sport" alone must resolve to that folder with a trailing slash.
        assertEquals(URI.create("http://host/news/sport/article.html"),
                URIUtil.absolutize(URI.create("http://host/news/sport/index.html"), URI.create("sport/article.html")));
        assertEquals(URI.create("http://host/news/sport/"), URIUtil.absolutize(URI.create("http://host/news/sport/index.html"), URI.create("sport")));
        // With this directory base, the relative reference comes back unchanged.
        assertEquals(URI.create("weather/x.html"), URIUtil.absolutize(URI.create("http://host/news/"), URI.create("weather/x.html")));

        // Comment lines starting with # and blank lines are skipped, and both CRLF and LF end a
        // line; the list is written back with a CRLF after each URI.
        final List<URI> uris = URIListUtil.toURIList("# comment\r\nhttp://a/1\r\n\r\nhttp://b/2\n");
        assertEquals(Arrays.asList(URI.create("http://a/1"), URI.create("http://b/2")), uris);
        assertEquals("http://a/1\r\nhttp://b/2\r\n", URIListUtil.fromURIList(uris));
    }

    @Test
    public void jsonMapsAndCaseInsensitiveMaps() {
        // The getters convert on read: nested objects come back as JSONMap, arrays as lists, and
        // unknown keys as null.
        final JSONMap json = new JSONMap("{\"name\":\"x\",\"count\":3,\"flag\":true,\"inner\":{\"a\":1},\"list\":[1,2]}");
        assertEquals("x", json.getAsString("name"));
        assertEquals(Integer.valueOf(3), json.getAsInteger("count"));
        assertTrue(json.getAsBoolean("flag"));
        assertEquals(Integer.valueOf(1), json.getAsMap("inner").getAsInteger("a"));
        assertEquals(2, json.getAsList("list").size());
        assertNull(json.get("unknown"));
        assertNull(json.getAsString("unknown"));
        // Serializing with toString and parsing again gives a map equal to the first.
        assertEquals(json, new JSONMap(json.toString()));

        final CaseInsensitiveMapWrapper<String> map = new CaseInsensitiveMapWrapper<String>();
        map.put("Content-Type", "text/plain");
        // Keys are looked up without regard to case.
        assertEquals("text/plain", map.get("content-type"));
        assertTrue(map.containsKey("CONTENT-TYPE"));
    }

    @Test
    public void smallHelpers() throws Exception {
        assertArrayEquals("abc".getBytes(), BinaryUtil.readUpTo(new ByteArrayInputStream("abc".getBytes()), 10));
        try {
            // A stream longer than the limit must throw IOException rather than being cut short.
            BinaryUtil.readUpTo(new ByteArrayInputStream("abcdef".getBytes()), 3);
            fail();
        } catch (IOException expected) {
        }
        assertEquals("#ff8000", ColorUtil.toHexString(new Color(255, 128, 0)).toLowerCase());
        // The "no" locale finds its own text, Japanese falls back to the default text, and a
        // missing key comes back as the key itself.
        assertEquals("Hei", LocaleUtil.getLocalizedString("xml.Messages", "greeting", Arrays.asList(new Locale("no")), false));
        assertEquals("Hello", LocaleUtil.getLocalizedString("xml.Messages", "greeting", Arrays.asList(Locale.JAPANESE), false));
        assertEquals("missing", LocaleUtil.getLocalizedString("xml.Messages", "missing", Arrays.asList(Locale.ENGLISH), false));
        final org.apache.commons.httpclient.HttpClient client = NetUtil.addCredentials(new org.apache.commons.httpclient.HttpClient(), URI.create("http://host:8080/x"), "u", "p");
        // The credentials are stored under the host and port taken from the URI.
        assertNotNull(client.getState().getCredentials(new org.apache.commons.httpclient.auth.AuthScope("host", 8080)));
        // Diacritical marks are stripped and the base letters kept, so "café" equals "cafe" under
        // equalsIgnoreDiacriticalMarks.
        assertEquals("Aeoa", NormalizationUtil.removeDiacriticalMarks("\u00c4\u00e9\u00f6\u00e5"));
        assertTrue(NormalizationUtil.equalsIgnoreDiacriticalMarks("caf\u00e9", "cafe"));
        assertTrue(TagUtils.isValidTerm("a-b.c"));
        assertFalse(TagUtils.isValidTerm("a b"));
        assertEquals("a_b", TagUtils.labelToTerm("a b"));
        assertArrayEquals(new String[] {"scheme", "term"}, TagUtils.splitTagIdentifier("scheme:term"));
    }

    @Test
    public void broadcastersDeliverToSubscribers() throws Exception {
        final List<String> received = new CopyOnWriteArrayList<String>();
        final SynchronousBroadcaster<String> synchronous = new SynchronousBroadcaster<String>();
        synchronous.subscribe(received::add);
        // Subscribers receive messages in subscription order, and the predicate subscriber gets
        // only messages longer than three characters, so "hi" reaches one subscriber and "hello"
        // two.
        synchronous.subscribe(new PredicateSubscriber<String>(message -> received.add("long " + message), message -> message.length() > 3));
        synchronous.broadcast("hi");
        synchronous.broadcast("hello");
        assertEquals(Arrays.asList("hi", "hello", "long hello"), received);

        // Both broadcasters deliver on other threads, so the latch waits up to five seconds for
        // two deliveries before each is shut down.
        final List<AbstractBroadcaster<String>> threaded = Arrays.asList(new AsynchronousBroadcaster<String>(), new MultiplexSynchronousBroadcaster<String>());
        for (AbstractBroadcaster<String> broadcaster : threaded) {
            final CountDownLatch latch = new CountDownLatch(2);
            broadcaster.subscribe(message -> latch.countDown());
            broadcaster.subscribe(message -> latch.countDown());
            broadcaster.broadcast("x");
            assertTrue(broadcaster.getClass().getSimpleName(), latch.await(5, TimeUnit.SECONDS));
            broadcaster.shutdown();
        }
        final AsynchronousBroadcaster<String> late = new AsynchronousBroadcaster<String>();
        // A message sent with no subscribers is not kept for later ones: the first message the
        // late subscriber gets is "after".
        late.broadcast("before");
        final BlockingQueue<String> lateReceived = new LinkedBlockingQueue<String>();
        late.subscribe(lateReceived::add);
        late.broadcast("after");
        assertEquals("after", lateReceived.poll(5, TimeUnit.SECONDS));

        final SynchronousBroadcaster<String> failing = new SynchronousBroadcaster<String>();
        // With a limit of two, two failed deliveries in a row remove the subscriber.
        failing.setRemoveSubscriberAfterConsecutiveFailures(2);
        failing.subscribe(message -> { throw new Exception("broken"); });
        failing.broadcast("a");
        failing.broadcast("b");
        assertEquals(0, failing.numberOfSubscribers());
    }

    @Test
    public void deleteOnCloseInputStreamDeletesItsFile() throws Exception {
        final File file = mTemporary.newFile("temporary.bin");
        FileUtils.writeStringToFile(file, "data", "UTF-8");
        // Closing through try-with-resources deletes the file once the stream is closed.
        try (DeleteOnCloseFileInputStream in = new DeleteOnCloseFileInputStream(file)) {
            assertEquals('d', in.read());
        }
        assertFalse(file.exists());
    }
}
