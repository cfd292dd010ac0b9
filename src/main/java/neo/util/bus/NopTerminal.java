/*
 * Terminal that ignores every payload; ComponentBus uses its shared instance as the source for the
 * send methods that take no source terminal.
 */
package neo.util.bus;

/**
 * Terminal that does nothing.
 */
public class NopTerminal extends AbstractTerminal
{
    static final NopTerminal instance = new NopTerminal();
    public NopTerminal(String pName)
    {
        super(pName);
    }
    
    public NopTerminal()
    {
        this("NopTerminal");
    }
    
    /*
     * (non-Javadoc)
     * @see neo.util.bus.Terminal#acceptPayload(neo.util.bus.Payload)
     */
    public void acceptPayload(Payload pPayload)
    {
    }
}
