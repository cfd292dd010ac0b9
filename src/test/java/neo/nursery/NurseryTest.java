/*
 * Checks the container as the launcher starts it, with each test getting a fresh bus. Before each
 * test, @Before clears EVENTS and starts a bus over the test configuration folder, and @After
 * destroys it unless the test already did. Tests look components up by slash-separated path. They
 * assert lazy creation, typed and expanded properties, component references across parent buses,
 * field injection, service start and stop order, configuration reports, JAAS login and port
 * checks.
 */
package neo.nursery;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.management.ObjectName;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import com.drasatia.common.PortRegistry;
import neo.util.DumpStackInvocationHandler;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The container as the launcher joins it, over the configuration folder src/test/resources/nursery.
 */
public class NurseryTest {

    private Bus mBus;

    @Before
    public void start() throws Exception {
        // Must come before the start, because starting the bus starts services that append to
        // EVENTS, and the lifecycle test compares the exact list.
        Fixtures.EVENTS.clear();
        mBus = GlobalBus.start(new File("src/test/resources/nursery"));
    }

    @After
    public void stop() {
        // The lifecycle test destroys the bus itself, so a second destroy is skipped.
        if (!mBus.isShutdown()) {
            mBus.destroy();
        }
    }

    @Test
    public void theShippedConfigurationStartsTheJVMStatusSource() throws Exception {
        // A second bus over the shipped configuration, destroyed in finally so its services and
        // MBeans do not outlive the test.
        final Bus bus = GlobalBus.start(new File("conf"));
        try {
            assertTrue(bus.isAvailable("/Initial"));
            assertTrue(bus.isAvailable("/status/JVM"));
            assertSame(bus.lookup("/status/JVM"), GlobalBus.lookup("/status/JVM"));
            // The JVM status source is expected to have registered an MBean under this name on the
            // platform server.
            final Object threads = ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName("com.drasatia.jvm:type=statistics"), "NumberOfThreads");
            assertTrue(((Number) threads).intValue() > 0);
        } finally {
            bus.destroy();
        }
    }

    @Test
    public void componentsAreCreatedOnceByEachStrategy() throws Exception {
        // Shared components are created on the first lookup, then cached, so later lookups return
        // the same object.
        assertFalse(mBus.isAvailable("/shared/Widget"));
        final Object widget = mBus.lookup("/shared/Widget");
        assertSame(widget, mBus.lookup("/shared/Widget"));
        assertTrue(mBus.isAvailable("/shared/Widget"));
        assertSame(Fixtures.Single.INSTANCE, mBus.lookup("/create/Single"));
        assertTrue(mBus.lookup("/create/Hidden") instanceof Fixtures.Hidden);
        // Unlike lookup, lookupSafe yields null for an undefined name.
        assertNull(mBus.lookupSafe("/no/such/Component"));

        final List<String> names = new java.util.ArrayList<String>();
        for (Iterator i = mBus.getComponentNames(); i.hasNext(); ) {
            names.add((String) i.next());
        }
        assertTrue(names.containsAll(Arrays.asList("/Initial", "/create/Hidden", "/create/Single", "/shared/Widget")));
    }

    @Test
    public void anUnknownClassIsRefused() {
        try {
            mBus.lookup("/create/Unknown");
            fail();
        } catch (BusException e) {
            // Lookup fails with a message naming the class that could not be loaded.
            assertTrue(e.getMessage().contains("no.such.Component"));
        }
    }

    @Test
    public void propertiesAreTyped() throws Exception {
        final Fixtures.Typed typed = (Fixtures.Typed) mBus.lookup("/typed/All");
        assertEquals(12, typed.mCount);
        // Exceeds the int range, so the long field needs a long conversion.
        assertEquals(12345678901L, typed.mSize);
        assertEquals(0.5f, typed.mRatio, 0);
        assertEquals(2.25, typed.mScale, 0);
        assertTrue(typed.mEnabled);
        assertFalse(typed.mDisabled);
        assertEquals(new File("target/some.txt"), typed.mFile);
        // The first line of the file behind the URL is a class entry, which shows that the URL was
        // read and opened.
        assertEquals("$class=neo.nursery.Fixtures$Service", IOUtils.toString(typed.mUrl.openStream(), "UTF-8").split("\n")[0]);
        assertEquals("urn:isbn:0451450523", typed.mUri.toString());
        assertTrue(typed.mPattern.matcher("aaa").matches());
        assertEquals(InetAddress.getByName("127.0.0.1"), typed.mAddress);
        assertEquals(Fixtures.Color.GREEN, typed.mColor);
        assertArrayEquals(new String[] {"a", "b", "c"}, typed.mNames);
        assertArrayEquals(new int[] {1, 2, 3}, typed.mNumbers);
        assertSame(Locale.FRANCE, typed.mLocale);
    }

    @Test
    public void valuesExpandReferencesToTheComponentsOwnProperties() throws Exception {
        // The text expands references to sibling properties: mColor gives GREEN, mCount gives 12
        // and mPattern gives a{2,3}, the same pattern that matched "aaa" above.
        assertEquals("GREEN and 12 of a{2,3}", ((Fixtures.Typed) mBus.lookup("/typed/All")).mText);
    }

    @Test
    public void aValueThatCannotBeTransformedIsLeftUnset() throws Exception {
        // The count cannot be converted, so the field keeps its default of 0 while the other
        // property is still set, and the report shows the rejected value.
        final Fixtures.Typed typed = (Fixtures.Typed) mBus.lookup("/typed/Broken");
        assertEquals(0, typed.mCount);
        assertEquals("kept", typed.mText);
        final StringWriter report = new StringWriter();
        mBus.writeConfigurationFor("/typed/Broken", report);
        assertTrue(report.toString(), report.toString().contains("abc"));
    }

    @Test
    public void componentReferencesResolveByRelativeAndParentNames() throws Exception {
        final Object widget = mBus.lookup("/shared/Widget");
        final Fixtures.Refs refs = (Fixtures.Refs) mBus.lookup("/refs/Holder");
        assertSame(widget, refs.getAbsolute());
        assertSame(mBus.lookup("/refs/Sibling"), refs.getSibling());
        assertSame(widget, refs.getUp());
        assertArrayEquals(new Object[] {widget, refs.getSibling()}, refs.getAll());

        // The child bus has its own configurator over the same folder, so it builds its own
        // Holder. A parent reference reaches mBus's widget, while the absolute reference resolves
        // to the child's own widget.
        final BusImpl child = new BusImpl();
        child.setParent(mBus);
        child.setConfigurator(new PropertyFileConfigurator(new FolderDepot(new File("src/test/resources/nursery"))));
        final Fixtures.Refs childRefs = (Fixtures.Refs) child.lookup("/refs/Holder");
        assertSame(widget, childRefs.getParent());
        assertNotSame(widget, childRefs.getAbsolute());
    }

    @Test
    public void injectedFieldsTakeDefaultsAndSuperclassAndGenericFields() throws Exception {
        final Fixtures.Injected injected = (Fixtures.Injected) mBus.lookup("/inject/Injected");
        // The fields are private with no getters, so they are read by reflection.
        final java.lang.reflect.Field port = Fixtures.Injected.class.getDeclaredField("mDefaultPort");
        port.setAccessible(true);
        assertEquals(8080, port.get(injected));
        final java.lang.reflect.Field answer = Fixtures.Injected.class.getDeclaredField("mAnswer");
        answer.setAccessible(true);
        assertEquals(42, answer.get(injected));
        final java.lang.reflect.Field label = Fixtures.Injected.class.getDeclaredField("mLabel");
        label.setAccessible(true);
        assertEquals("configured", label.get(injected));
        assertEquals("base", injected.mBaseName);
        assertEquals(Arrays.asList("x", "y"), injected.mItems);
        final Fixtures.Own<?> own = (Fixtures.Own<?>) mBus.lookup("/inject/Own");
        final Object lists = mBus.lookup("/lists/Lists");
        // mOwn and mMine both hold the Lists component, through injection and the setter
        // respectively, and mX holds the plain string "b".
        assertEquals(Arrays.asList(lists, "b", lists), Arrays.asList(own.mOwn, own.mX, own.mMine));
    }

    @Test
    public void keyedPropertiesCallPutSetOrAdd() throws Exception {
        final Fixtures.Widget widget = (Fixtures.Widget) mBus.lookup("/keyed/Widget");
        assertEquals("text/html", widget.getHeaders().get("Accept"));
        // Compared as a boxed Integer 5, so a String "5" would fail.
        assertEquals(5, widget.getHeaders().get("max"));
    }

    @Test
    public void collectionsAndMapsHoldTypedElements() throws Exception {
        final Fixtures.Lists lists = (Fixtures.Lists) mBus.lookup("/lists/Lists");
        assertEquals(Arrays.asList("x", "y"), lists.getValue());
        assertEquals(Arrays.asList(1, 2, 3), lists.getCounts());
        assertEquals(new HashSet<Object>(Arrays.asList("red", "green")), lists.getColors());
        assertEquals(Integer.valueOf(2), lists.getLimits().get("b"));
        assertEquals(Arrays.asList(5L, 6L), lists.getSizes());
    }

    @Test
    public void aliasPolicyLogAndProxy() throws Exception {
        assertSame(mBus.lookup("/shared/Widget"), mBus.lookup("/misc/Alias"));
        // A prototype component is built anew on each lookup.
        assertNotSame(mBus.lookup("/misc/Prototype"), mBus.lookup("/misc/Prototype"));
        mBus.lookup("/misc/Logged");
        // Looking up this component is expected to set the log level of the Hidden class's logger.
        assertEquals(Level.DEBUG, Logger.getLogger(Fixtures.Hidden.class).getLevel());

        final Fixtures.Greeting proxied = (Fixtures.Greeting) mBus.lookup("/misc/Proxied");
        assertTrue(Proxy.isProxyClass(proxied.getClass()));
        assertEquals("hello you", proxied.greet("you"));
        // The bus's handler wraps a stack-dumping handler, whose target caller name comes from
        // configuration.
        final NurseryInvocationHandler handler = (NurseryInvocationHandler) Proxy.getInvocationHandler(proxied);
        assertEquals("NoSuchCaller", ((DumpStackInvocationHandler) handler.getInvocationHandler()).getWhatToLookFor());
        assertEquals("hello me", ((Fixtures.Greeting) mBus.lookup("/misc/Logging")).greet("me"));
    }

    @Test
    public void aCircularLookupIsRefused() {
        try {
            mBus.lookup("/cycle/A");
            fail();
        } catch (BusException e) {
            Throwable cause = e;
            // The recursion error may be wrapped by outer lookups, so the cause chain is walked.
            while (cause != null && !(cause instanceof RecursiveBusException)) {
                cause = cause.getCause();
            }
            assertNotNull(cause);
        }
    }

    @Test
    public void layersMergeWithTheLastDominant() throws Exception {
        final Fixtures.Typed typed = (Fixtures.Typed) mBus.lookup("/typed/Layered");
        assertEquals("from-main", typed.mText);
        assertEquals(7, typed.mCount);

        final StringWriter configuration = new StringWriter();
        mBus.writeConfiguration(configuration);
        assertTrue(configuration.toString().contains("nursery-defaults"));

        final MultipleConfigurator configurator = new MultipleConfigurator();
        // Lambdas serve as configurators; for the same key, the dominant one's value wins.
        configurator.addDominantConfigurator(name -> props("a", "dominant"));
        configurator.addInferiorConfigurator(name -> props("a", "inferior"));
        assertEquals("dominant", configurator.getPropertiesFor("/x").getProperty("a"));
    }

    private static Properties props(String pKey, String pValue) {
        final Properties properties = new Properties();
        properties.setProperty(pKey, pValue);
        return properties;
    }

    @Test
    public void servicesStartAfterTheirDependeesAndStopInReverse() throws Exception {
        // The "initial" service starts after the two services it depends on.
        assertEquals(Arrays.asList("start:first", "start:second", "start:initial"), Fixtures.EVENTS);
        assertTrue(((AbstractNurseryService) mBus.lookup("/Initial")).isServiceRunning());

        final AbstractNurseryService failing = (AbstractNurseryService) mBus.lookup("/lifecycle/Failing");
        assertFalse(failing.isServiceRunning());
        assertFalse(failing.isServiceIdle());
        assertTrue(((AbstractNurseryService) mBus.lookup("/lifecycle/Idle")).isServiceIdle());

        Fixtures.EVENTS.clear();
        mBus.destroy();
        // Stops run in reverse start order. The idle service, looked up last, stops first, and the
        // failed service does not appear at all.
        assertEquals(Arrays.asList("stop:idle", "stop:initial", "stop:second", "stop:first"), Fixtures.EVENTS);
        assertTrue(mBus.isTerminated());
        try {
            // Lookups on a destroyed bus throw IllegalStateException.
            mBus.lookup("/Initial");
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void theReportTellsWhatHappenedToAComponent() throws Exception {
        mBus.lookup("/create/Hidden");
        final StringWriter report = new StringWriter();
        mBus.writeConfigurationFor("/create/Hidden", report);
        assertTrue(report.toString(), report.toString().contains("Private constructor of neo.nursery.Fixtures$Hidden"));
        assertTrue(report.toString(), report.toString().contains("Component created"));
    }

    @Test
    public void propertiesCanBeInspectedAndSet() throws Exception {
        final Object widget = mBus.lookup("/shared/Widget");
        assertEquals("/shared/Widget", mBus.getComponentNameFor(widget));
        // The value is a component name and is converted into the referenced object.
        mBus.setProperty("/shared/Widget", "other", "/refs/Sibling");
        Bus.Property other = null;
        for (Bus.Property property : mBus.getProperties("/shared/Widget")) {
            if (property.getName().equals("other")) other = property;
        }
        assertSame(mBus.lookup("/refs/Sibling"), other.getValue());
        // Setting through the Property also converts the name and writes through to the live
        // widget.
        other.setValue("/create/Single");
        assertSame(Fixtures.Single.INSTANCE, ((Fixtures.Widget) widget).getOther());
    }

    @Test
    public void jaasLoginGoesThroughTheBusLoginModuleFactory() throws Exception {
        // The JAAS component is looked up before any LoginContext, so that the "testapp" login
        // configuration can resolve.
        mBus.lookup("/auth/Jaas");
        // The lambda fills the NameCallback that the factory's module sends; only "good" succeeds.
        new LoginContext("testapp", callbacks -> ((NameCallback) callbacks[0]).setName("good")).login();
        try {
            new LoginContext("testapp", callbacks -> ((NameCallback) callbacks[0]).setName("bad")).login();
            fail();
        } catch (LoginException expected) {
        }
    }

    @Test
    public void portRegistryChecksTheDefaultPortAtStart() throws Exception {
        final PortRegistry ports = (PortRegistry) mBus.lookup("/ports/Registry");
        assertEquals(443, ports.getPort("HTTPS"));
        // Port names resolve in both upper and lower case.
        assertEquals(80, ports.getPort("http"));
        // An implicit default port equals an explicit :443, while :80 does not match it.
        assertTrue(ports.validatePorts(new java.net.URI("https://a/"), new java.net.URI("https://a:443/b")));
        assertFalse(ports.validatePorts(new java.net.URI("https://a/"), new java.net.URI("https://a:80/b")));
        // A registry without its settings does not reach the running state.
        assertFalse(((PortRegistry) mBus.lookup("/ports/Unset")).isServiceRunning());
    }

    @Test
    public void serviceProvidersNeedVendorVersionAndDescription() throws Exception {
        final Fixtures.Provider good = (Fixtures.Provider) mBus.lookup("/provider/Good");
        assertTrue(good.isServiceRunning());
        // toString joins the provider's name, version, vendor and description.
        assertEquals("Provider version 1.0 by Acme: A test provider", good.toString());
        assertFalse(((Fixtures.Provider) mBus.lookup("/provider/Missing")).isServiceRunning());
        // With a null second argument, the result ends with a default vendor and the description
        // "unspecified".
        assertTrue(new com.drasatia.spi.AbstractSpi("2", null) { }.toString().endsWith("version 2 by Sample Vendor Ltd: unspecified"));
    }
}
