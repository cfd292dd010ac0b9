package neo.util;

import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * Logs a message to {@link Logger#getLogger(Class)} of the target's class
 * before and after every method call, and when a call throws.
 */
public class LoggingInvocationHandler extends AbstractInvocationHandler {

    private final Category mLogger;

    public LoggingInvocationHandler() {
        this(null);
    }

    /**
     * @param pTarget the target object
     * 
     * @see Logger#getLogger(Class) for how the logger instance is initiated.
     */
    public LoggingInvocationHandler(Object pTarget) {
        super(pTarget);

        // The logger belongs to the target's class, so a null target throws NullPointerException
        // here.
        this.mLogger = Logger.getLogger(pTarget.getClass());
    }

    public Object invoke(Object proxy, Method method, Object[] args) 
        throws Throwable {

        try {
            // The proxy passes null args for methods without parameters.
            this.mLogger.info(
                "invoking " + method.getName() + "(" + StringUtils.join(args) +
                ")");

            Object ret = super.invoke(proxy, method, args);

            this.mLogger.info("invoking " + method.getName() + "() returns " + 
                ret + ".");

            return ret;
        } catch (Exception e) {
            this.mLogger.info("Exception thrown when invoking " + 
                method.getName() + ": " + e);
            
            this.mLogger.debug("Stack trace " + method.getName() + ": " + e);

            throw e;
        }
    }

}
