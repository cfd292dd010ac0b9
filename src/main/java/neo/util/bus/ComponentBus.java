/*
 * Keeps the registered terminals and delivers payloads to them. Each distribute and send method
 * funnels into internalSendPayload, which writes source and destination tags onto the payload,
 * copies the terminal list under the bus lock, then hands the payload to each terminal outside it.
 * Gateways receive every payload, while other terminals pass through isPayloadDestinedForTerminal.
 * Redistribution keeps a payload's existing tags and skips gateways.
 */
package neo.util.bus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

/**
 * Default implementation of a bus.
 */
public class ComponentBus implements Bus
{
    private static Category LOGGER = Category.getInstance(ComponentBus.class);
    
    /**
     * Shared bus; getInstance returns this object, while the package-private constructor lets
     * classes in this package create separate buses.
     */
    public static final ComponentBus instance = new ComponentBus();
    ComponentBus() {
    }
    
    public static ComponentBus getInstance()
    {
        return instance;
    }
    
    /**
     * Registered terminals in registration order, which is also the delivery order; guarded by
     * this object's lock.
     */
    private final List mTerminals = new ArrayList();
    /**
     * Maps each assigned terminal ID to its terminal; registration reads it only to reject an ID
     * already in use.
     */
    private final Map mTerminalIds = new HashMap();
    private final Random mRandom = new Random();
    
    /**
     * {@inheritDoc}
     */
    public synchronized void registerTerminal(Terminal pTerminal)
    {
        if (LOGGER.isDebugEnabled()) {
        	LOGGER.debug("Registering terminal of type " + pTerminal.getClass().getName());
        }
        mTerminals.add(pTerminal);
        
        String terminalId;
        // Draws random 64-bit values until the hex form is unused; Long.toHexString drops leading
        // zeros, so 255 gives "ff" and -1 gives "ffffffffffffffff".
        do {
            terminalId = Long.toHexString(mRandom.nextLong());
        } while (mTerminalIds.containsKey(terminalId));
        mTerminalIds.put(terminalId, pTerminal);
        pTerminal.setTerminalId(terminalId);
        
        if (LOGGER.isDebugEnabled()) {
        	LOGGER.debug("Terminal received ID " + terminalId);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public synchronized void unregisterTerminal(Terminal pTerminal)
    {
        // The terminal keeps its old ID after removal, so the log below can still print it.
        mTerminals.remove(pTerminal);
        mTerminalIds.remove(pTerminal.getTerminalId());
        
        if (LOGGER.isDebugEnabled()) {
        	LOGGER.debug("Unregistered terminal of type " + pTerminal.getClass().getName() + " with terminal ID " + pTerminal.getTerminalId());
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void distributePayload(Payload pPayload)
    {
        distributePayload(NopTerminal.instance, pPayload);
    }
    
    /**
     * {@inheritDoc}
     */
    public void distributePayload(Terminal pSourceTerminal, Payload pPayload)
    {
        internalSendPayload(pSourceTerminal, pPayload, null, null);
    }
    
    /**
     * {@inheritDoc}
     */
    public void sendPayloadTo(Payload pPayload, String[] pDestinationTerminals)
    {
        sendPayloadTo(NopTerminal.instance, pPayload, pDestinationTerminals);
    }
    
    /**
     * {@inheritDoc}
     */
    public void sendPayloadTo(Terminal pSourceTerminal, Payload pPayload, String[] pDestinationTerminals)
    {
        internalSendPayload(pSourceTerminal, pPayload, pDestinationTerminals, null);
    }
    
    /**
     * {@inheritDoc}
     */
    public void sendPayloadToClass(Payload pPayload, String pDestinationTerminalClass)
    {
        sendPayloadToClass(NopTerminal.instance, pPayload, pDestinationTerminalClass);
    }
    
    /**
     * {@inheritDoc}
     */
    public void sendPayloadToClass(Terminal pSourceTerminal, Payload pPayload, String pDestinationTerminalClass)
    {
        internalSendPayload(pSourceTerminal, pPayload, null, pDestinationTerminalClass);
    }
    
    protected void internalSendPayload(Terminal pSourceTerminal, Payload pPayload, String[] pDestinationTerminals, String pDestinationTerminalClass)
    {
        if (LOGGER.isDebugEnabled()) {
        	LOGGER.debug("Tagging Payload for distribution " + pPayload);
        }
        // Tagging changes the payload itself, so sending the same object again overwrites its
        // earlier tags; a null or empty destination array leaves any earlier destination set in
        // place.
        tagSourceTerminal(pPayload, pSourceTerminal);
        tagDestinationTerminals(pPayload, pDestinationTerminals);
        tagDestinationTerminalClass(pPayload, pDestinationTerminalClass);
        
        if (LOGGER.isDebugEnabled()) {
        	LOGGER.debug("Distributing Payload " + pPayload);
        }
        Iterator terminals;
        synchronized (this) {
            // iterate over a snapshot so terminals may (un)register during delivery
            terminals = ((List)((ArrayList)mTerminals).clone()).iterator();
        }
        
        while (terminals.hasNext()) {
            Terminal terminal = (Terminal)terminals.next();
            distributePayloadTo(pPayload, terminal);
        }
    }
    
    private void tagSourceTerminal(Payload pPayload, Terminal pSourceTerminal)
    {
        // A gateway source must already have filled in the payload's source ID and class; any
        // other source has both overwritten with its own terminal ID and runtime class name.
        if (pSourceTerminal instanceof Gateway) {
            if (StringUtils.isBlank(pPayload.getSourceTerminal())) {
                throw new IllegalStateException("Source terminal ID was not set by gateway");
            }
            
            if (StringUtils.isBlank(pPayload.getSourceTerminalClass())) {
                throw new IllegalStateException("Source terminal class was not set by gateway");
            }
        }
        else {
            pPayload.setSourceTerminal(pSourceTerminal.getTerminalId());
            pPayload.setSourceTerminalClass(pSourceTerminal.getClass().getName());
        }
    }
    
    private void tagDestinationTerminals(Payload pPayload, String[] pDestinationTerminals)
    {
        pPayload.setDestinationTerminals(pDestinationTerminals);
    }
    
    private void tagDestinationTerminalClass(Payload pPayload, String pDestinationTerminalClass)
    {
        pPayload.setDestinationTerminalClass(pDestinationTerminalClass);
    }
    
    private void distributePayloadTo(Payload pPayload, Terminal pTerminal)
    {
        // Any Throwable from a terminal is logged and dropped, so one failing terminal neither
        // stops delivery to the rest nor reaches the sender.
        try {
            // Gateways get every payload unfiltered, including ones whose source ID is their own.
            if (pTerminal instanceof Gateway || isPayloadDestinedForTerminal(pPayload, pTerminal)) {
            	if (LOGGER.isDebugEnabled()) {
            		LOGGER.debug("Terminal " + pTerminal.getName() + " accepted payload");
            	}
                pTerminal.acceptPayload(pPayload);
            }
        } catch (Throwable e) {
        	LOGGER.error("Exception occured when sending " + pPayload + " to terminal " + pTerminal.getName() + ": ", e);
        }
    }
    
    /**
     * Checks run in priority order: a payload is never echoed to its source, an ID list then
     * decides alone, a class name comes next, and with neither set every terminal accepts.
     * Example: source "a1" with destinations {"b2"} reaches b2 but not a1 or c3, even if c3's
     * class matches the destination class.
     */
    public boolean isPayloadDestinedForTerminal(Payload pPayload, Terminal pTerminal)
    {
        if (pPayload.getSourceTerminal() != null && pPayload.getSourceTerminal().equals(pTerminal.getTerminalId())) {
            return false;
        }
        else if (pPayload.getDestinationTerminals() != null) { // when destinations are set
            return pPayload.getDestinationTerminals().contains(pTerminal.getTerminalId()); // only follow destinations
        }
        else if (!StringUtils.isBlank(pPayload.getDestinationTerminalClass())) {
            // Compares with the concrete runtime class name, so a subclass does not match its
            // superclass's name and an interface name matches nothing.
            return pPayload.getDestinationTerminalClass().equals(pTerminal.getClass().getName());
        }
        
        return true;
    }
    
    /*
     * (non-Javadoc)
     * @see neo.util.bus.Bus#redistributePayload(neo.util.bus.Payload)
     */
    public void redistributePayload(Payload pPayload)
    {
        // The payload keeps the source and destination tags it came with. Gateways are left out,
        // as they would pass it back.
        List terminals;
        synchronized (this) {
            terminals = new ArrayList(mTerminals);
        }
        // Unlike internalSendPayload, no tags are rewritten here, so the echo check and
        // destination filter use the payload's original source and destinations.
        for (Iterator i = terminals.iterator(); i.hasNext(); ) {
            Terminal terminal = (Terminal)i.next();
            if (!(terminal instanceof Gateway)) {
                distributePayloadTo(pPayload, terminal);
            }
        }
    }
    
    public synchronized List<Terminal> getTerminals()
    {
        // A read-only copy taken under the lock that registration holds.
        return Collections.unmodifiableList(new ArrayList<Terminal>(mTerminals));
    }
}
