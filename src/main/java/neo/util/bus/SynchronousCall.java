package neo.util.bus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Update the call into a synchronous call
 */
public final class SynchronousCall
{
    private final Payload mPayload;
    private final String[] mRecipients;
    private final Bus mBus;
    /**
     * Registered only while execute runs; its bus-assigned ID is the source that responders
     * address.
     */
    private final Terminal me = new CallTerminal();
    private final List mResponses = Collections.synchronizedList(new ArrayList());
    
    public SynchronousCall(Payload pPayload, Bus pBus, String pRecipient)
    {
        this(pPayload, pBus, new String[]{pRecipient});
    }
    
    public SynchronousCall(Payload pPayload, Bus pBus, String[] pRecipients)
    {
        mPayload = pPayload;
        mBus = pBus;
        mRecipients = pRecipients;
    }
    
    /**
     * Send the payload. Wait for the first response or the timeout
     * to happen.
     *
     * @param pTimeout Timeout (ms)
     * @return Response
     * @throws ServiceUnavailableException
     */
    public Payload execute(long pTimeout) throws ServiceUnavailableException
    {
        // Registering before sending gives the terminal an ID to be tagged as source, and catches
        // replies sent back during delivery.
        mBus.registerTerminal(me);
        try {
            mBus.sendPayloadTo(me, mPayload, mRecipients);
            
            // wait for responses to arrive or for timeout; checking under the lock that
            // acceptResponse takes means no notify is missed
            synchronized (this) {
                if (mResponses.size() == 0) {
                    try {
                        // Returns on the first notify, on timeout or on interruption, which is
                        // kept as the thread's status; a timeout of 0 waits without limit.
                        wait(pTimeout);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            
            // check availability
            if (mResponses.size() == 0) {
                throw new ServiceUnavailableException("No responses arrived within the requested timeout");
            }
            
            // Only the first response is returned; later ones are ignored.
            return (Payload)mResponses.get(0);
        } finally {
            // Runs on timeout and on errors too, removing the terminal from the bus.
            mBus.unregisterTerminal(me);
        }
    }
    
    /**
     * Send the payload and wait the whole timeout.
     *
     * @param pTimeout Timeout (ms)
     * @return Every response that arrived within the timeout
     */
    public Payload[] broadcast(long pTimeout)
    {
        mBus.registerTerminal(me);
        try {
            mBus.sendPayloadTo(me, mPayload, mRecipients);
            try {
                Thread.sleep(pTimeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return (Payload[])mResponses.toArray(new Payload[0]);
        } finally {
            mBus.unregisterTerminal(me);
        }
    }
    
    private synchronized void acceptResponse(Payload pPayload)
    {
        mResponses.add(pPayload);
        notifyAll();
    }
    
    public class CallTerminal implements Terminal
    {
        private String mTerminalId;
        
        /* (non-Javadoc)
        * @see neo.util.bus.Terminal#acceptPayload(neo.util.bus.Payload)
        */
        public void acceptPayload(Payload pPayload)
        {
            // Only payloads addressed to this terminal's ID count as responses; broadcasts and
            // class sends are ignored.
            if (pPayload.getDestinationTerminals() != null
                    && pPayload.getDestinationTerminals().contains(getTerminalId())) {
                SynchronousCall.this.acceptResponse(pPayload);
            }
        }
        
        /* (non-Javadoc)
        * @see neo.util.bus.Terminal#getName()
        */
        public String getName()
        {
            return "Synchronous Call";
        }
        
        public void setTerminalId(String pTerminalId)
        {
            mTerminalId = pTerminalId;
        }
        
        public String getTerminalId()
        {
            return mTerminalId;
        }
        
    }
}
