package neo.util.bus;

/**
 * Gateway marker-interface.
 */
public interface Gateway extends Terminal
{
}
