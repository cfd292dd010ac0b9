/*
 * Gives a terminal a name fixed at construction and a terminal ID that stays null until set, which
 * ComponentBus does on registration; subclasses supply acceptPayload.
 */
package neo.util.bus;

/**
 * Abstract implementation of a terminal.
 */
public abstract class AbstractTerminal implements Terminal
{
    private String mTerminalId;
    private String mName;

    public AbstractTerminal(String pName)
    {
        mName = pName;
    }

    /**
     * {@inheritDoc}
     */
    public String getName()
    {
        return mName;
    }

    /**
     * {@inheritDoc}
     */
    public void setTerminalId(String pTerminalId)
    {
        mTerminalId = pTerminalId;
    }

    /**
     * {@inheritDoc}
     */
    public String getTerminalId()
    {
        return mTerminalId;
    }
}
