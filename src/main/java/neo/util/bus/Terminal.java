package neo.util.bus;

/**
 * Terminal that can receive and send Payloads on a Bus.
 */
public interface Terminal
{
    /**
     * Accept an incoming payload on the terminal.
     * A {@link neo.util.bus.ComponentBus Bus} is used
     * to distribute payloads.
     *
     * @param pPayload payload
     */
    void acceptPayload(Payload pPayload);
    
    /**
     * Return an identifiable name for the terminal.
     *
     * @return Name of the terminal.
     */
    String getName();
    
    /**
     * Set the initial terminal id. This is called by {@link neo.util.bus.ComponentBus#registerTerminal(Terminal)}.
     *
     * @param pTerminalId Terminal ID
     * @see neo.util.bus.ComponentBus#registerTerminal(Terminal)
     */
    void setTerminalId(String pTerminalId);
    
    /**
     * Return the current terminal ID.
     *
     * @return terminal id
     */
    String getTerminalId();
}
