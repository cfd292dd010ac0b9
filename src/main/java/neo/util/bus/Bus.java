package neo.util.bus;

/**
 * Bus object which can be used to distribute Payloads
 * to interested Terminals.
 */
public interface Bus
{
    /**
     * Register the provided terminal.
     *
     * @param pTerminal terminal
     */
    void registerTerminal(Terminal pTerminal);
    
    /**
     * Unregister the provided terminal.
     *
     * @param pTerminal terminal
     */
    void unregisterTerminal(Terminal pTerminal);
    
    /**
     * Distribute a payload to all terminals. Only use by gateways!
     *
     * @param pPayload payload to distribute
     */
    void distributePayload(Payload pPayload);
    
    /**
     * Distribute a payload to all terminals
     *
     * @param pSourceTerminal source
     * @param pPayload payload to distribute
     */
    void distributePayload(Terminal pSourceTerminal, Payload pPayload);
    
    /**
     * Send a payload to specific recipients.
     *
     * @param pPayload payload to send
     * @param pDestinationTerminals destinations
     */
    void sendPayloadTo(Payload pPayload, String[] pDestinationTerminals);
    
    /**
     * Send a payload from a given source terminal to a list of specific recipients.
     *
     * @param pSourceTerminal source
     * @param pPayload payload to send
     * @param pDestinationTerminals destinations
     */
    void sendPayloadTo(Terminal pSourceTerminal, Payload pPayload, String[] pDestinationTerminals);
    
    /**
     * Send a payload to all terminals of a certain class. Only useable for gateways!
     *
     * @param pPayload payload to send
     * @param pDestinationTerminalClass class of terminal
     */
    void sendPayloadToClass(Payload pPayload, String pDestinationTerminalClass);
    
    /**
     * Send a payload to all terminals of a certain class from a
     * given source.
     *
     * @param pSourceTerminal source
     * @param pPayload payload
     * @param pDestinationTerminalClass class of terminal
     */
    void sendPayloadToClass(Terminal pSourceTerminal, Payload pPayload, String pDestinationTerminalClass);
    
    /**
     * Redistribute a payload. Ony use in Gateways.
     *
     * @param pPayload payload
     */
    void redistributePayload(Payload pPayload);
}
