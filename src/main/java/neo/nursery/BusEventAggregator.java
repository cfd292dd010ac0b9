/*
 * Keeps, for each component name, an ordered list of text lines describing bus events. Each public
 * notifier formats one line and appends it through the synchronized add. report copies a
 * component's list under the same lock and writes it outside the lock, so a slow writer does not
 * block threads that are recording events. No event is ever removed, so the map grows with every
 * component and event for as long as the aggregator lives.
 */
package neo.nursery;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Records what happens to each component while the bus creates and configures it, so that
 * {@link #report(String, Writer)} can tell it per component.
 */
public class BusEventAggregator {

    /**
     * Guarded by this object's monitor. A component's list is created when its first event
     * arrives.
     */
    private final Map<String, List<String>> mEvents = new HashMap<String, List<String>>();

    /**
     * The single place that changes the map, and it holds the lock, so concurrent notifiers cannot
     * lose events or corrupt a list.
     */
    private synchronized void add(String pComponentName, String pEvent) {
        List<String> events = mEvents.get(pComponentName);
        if (events == null) {
            events = new ArrayList<String>();
            mEvents.put(pComponentName, events);
        }
        events.add(pEvent);
    }

    private static String stackTrace(Throwable pThrowable) {
        final StringWriter writer = new StringWriter();
        // A caught exception records its full stack trace, while a handled one records only its
        // toString text.
        pThrowable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public void configurationRead(String pName, String pDescription, String pContent) {
        add(pName, "Configuration read from " + pDescription + ":\n" + pContent);
    }

    public void exceptionCaught(String pName, Throwable pThrowable) {
        add(pName, "Exception caught: " + stackTrace(pThrowable));
    }

    public void exceptionHandled(String pName, Throwable pThrowable) {
        // Only the class name and message are recorded here, not the stack trace.
        add(pName, "Exception handled: " + pThrowable);
    }

    public void valueResolved(String pComponentName, String pPropertyName, String pRawValue, String pExpandedValue) {
        add(pComponentName, "Value of '" + pPropertyName + "' resolved from '" + pRawValue + "' to '" + pExpandedValue + "'");
    }

    public void methodInvoked(String pComponentName, String pMethodName, Object pArguments) {
        // An array is listed element by element, anything else is put in parentheses. For example,
        // new Object[]{"a", 1} gives "[a, 1]", "x" gives "(x)" and null gives "(null)".
        final String arguments = pArguments instanceof Object[] ? Arrays.toString((Object[]) pArguments) : "(" + pArguments + ")";
        add(pComponentName, "Method " + pMethodName + " invoked with " + arguments);
    }

    public void fieldInvoked(String pComponentName, String pFieldName, Object pValue) {
        add(pComponentName, "Field " + pFieldName + " set to " + pValue);
    }

    public void layersMerged(String pName, Properties pProperties) {
        // The TreeMap sorts the keys, so the same properties always produce the same text whatever
        // the Properties hash order.
        add(pName, "Layers merged: " + new TreeMap<Object, Object>(pProperties));
    }

    public void aliasFound(String pName, String pAlias) {
        add(pName, "Alias of " + pAlias);
    }

    public void dependeeLookedUp(String pName, String pDependee) {
        add(pName, "Depends on " + pDependee);
    }

    public void wrappedInProxy(String pName, String pProxyClass) {
        add(pName, "Wrapped in proxy " + pProxyClass);
    }

    public void componentCreated(String pName) {
        add(pName, "Component created");
    }

    public void privateConstructorCalled(String pName, String pClassName) {
        add(pName, "Private constructor of " + pClassName + " called");
    }

    /**
     * Writes every event recorded for the component, one a line, in the order they happened.
     */
    public void report(String pName, Writer pWriter) throws IOException {
        final List<String> events;
        synchronized (this) {
            // The copy is taken under the lock, so events added while the report is being written
            // cannot disturb the iteration. An unknown name gives an empty list.
            events = mEvents.containsKey(pName) ? new ArrayList<String>(mEvents.get(pName)) : new ArrayList<String>();
        }
        // The header is written even when nothing has been recorded for the name.
        pWriter.write("Component " + pName + ":\n");
        for (String event : events) {
            pWriter.write(event);
            pWriter.write("\n");
        }
        // The writer is flushed but not closed; it stays with the caller.
        pWriter.flush();
    }
}
