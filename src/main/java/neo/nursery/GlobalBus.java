/*
 * Holds the process-wide Bus in a volatile static field and offers lookups that either throw
 * (lookup) or return null (lookupSafe) when no bus has been started. start builds a BusImpl
 * bootstrapped from a folder's property files, publishes it, registers the URL stream handler
 * factory once, and then initializes it. main starts a bus from the folder given on the command
 * line, destroys it from a shutdown hook, and keeps the main thread waiting until the JVM exits.
 */
package neo.nursery;

import java.io.File;
import java.net.URL;

import com.drasatia.common.protocol.DrasatiaURLStreamHandlerFactory;
import org.apache.log4j.Logger;

/**
 * The one root bus of the process, and the program's start:
 * <code>java neo.nursery.GlobalBus &lt;configuration folder&gt;</code>.
 */
public final class GlobalBus {

    private static final Logger LOGGER;
    static {
        // Logging is set up before the logger is obtained, so messages from the very first start
        // have an appender.
        Log4j.initialize();
        LOGGER = Logger.getLogger(GlobalBus.class);
    }

    private static volatile Bus sBus;
    private static boolean sURLHandlerRegistered = false;

    private GlobalBus() {
    }

    public static Object lookup(String pName) throws BusException {
        // Read once into a local, so a concurrent start that replaces the bus cannot change it
        // between the null check and the lookup.
        final Bus bus = sBus;
        if (bus == null) {
            throw new BusException("No bus has been started.");
        }
        return bus.lookup(pName);
    }

    public static Object lookupSafe(String pName) {
        final Bus bus = sBus;
        return bus == null ? null : bus.lookupSafe(pName);
    }

    /**
     * Bootstraps a bus from the configuration folder ("/Nursery" gives its layers), makes it the
     * global bus and looks up "/Initial".
     */
    public static Bus start(File pFolder) throws BusException {
        final BusImpl bus = new BusImpl();
        bus.setDisplayName(pFolder.getAbsolutePath());
        bus.setBootstrapConfigurator(new PropertyFileConfigurator(new FolderDepot(pFolder)));
        // Published before initialize, so lookups through this class made while the bus
        // initializes already reach this bus.
        sBus = bus;
        registerURLHandler();
        bus.initialize();
        return bus;
    }

    /**
     * The JVM accepts setURLStreamHandlerFactory only once per process and throws an Error on a
     * second call. The flag keeps repeated starts, such as several buses in one test run, from
     * calling it again.
     */
    private static synchronized void registerURLHandler() {
        if (!sURLHandlerRegistered) {
            URL.setURLStreamHandlerFactory(new DrasatiaURLStreamHandlerFactory());
            sURLHandlerRegistered = true;
        }
    }

    public static void main(String[] pArgs) throws Exception {
        if (pArgs.length != 1) {
            System.err.println("Usage: java neo.nursery.GlobalBus <configuration folder>");
            // Exits with status 2 on wrong usage.
            System.exit(2);
        }
        final Bus bus = start(new File(pArgs[0]));
        // Ctrl-C or any normal JVM exit runs this hook, which destroys the bus and so stops its
        // services.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.info("Stopping bus " + bus.getDisplayName());
            bus.destroy();
            LOGGER.info("Bus " + bus.getDisplayName() + " stopped");
        }));
        LOGGER.info("Bus " + bus.getDisplayName() + " is up; stop it with Ctrl-C.");
        // A thread joining itself never returns, which keeps main alive until the JVM exits.
        Thread.currentThread().join();
    }
}
