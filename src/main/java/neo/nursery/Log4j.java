/*
 * Adds a console appender at INFO level to the root logger only when log4j has no root appender
 * yet, and makes this check at most once.
 */
package neo.nursery;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Gives log4j a console configuration when it has none of its own.
 */
public final class Log4j {

    private static boolean sInitialized = false;

    private Log4j() {
    }

    public static synchronized void initialize() {
        if (sInitialized) {
            return;
        }
        // Set before the attempt, so a failure is not retried on later calls.
        sInitialized = true;
        try {
            final Logger root = Logger.getRootLogger();
            // Getting the root logger makes log4j apply its own default configuration first, so
            // appenders from a configuration file already appear here and are left as they are.
            if (!root.getAllAppenders().hasMoreElements()) {
                root.addAppender(new ConsoleAppender(new PatternLayout("%d{ISO8601} %-5p [%t] %c - %m%n")));
                root.setLevel(Level.INFO);
            }
        } catch (Throwable t) {
            // Catching Throwable means that logging setup can never break GlobalBus's static
            // initializer.
            System.err.println("Could not initialize log4j: " + t);
        }
    }
}
