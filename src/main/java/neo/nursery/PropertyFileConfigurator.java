package neo.nursery;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Category;
import org.apache.log4j.lf5.util.StreamUtils;

/**
 * A type of {@link Configurator} that reads its properties from a {@link Depot}.
 * <p>
 * When asked for {@link Properties} for a given component name, delegates to 
 * a {@link Depot} to retrieve an InputStream.  The data is then loaded into a 
 * Properties object, which is returned to the caller.
 * </p>
 *
 * @see Configurator
 */
public class PropertyFileConfigurator implements DepotConfigurator, AcceptsBusEventAggregator {

    private Depot depot;

    private final static Category LOGGER;
    static {
        // Log4j is initialised before the logger is obtained, both during class initialisation.
        Log4j.initialize();
        LOGGER = Category.getInstance( PropertyFileConfigurator.class ); 
    }

    private BusEventAggregator mBusEventAggregator;

    /**
     * This leaves depot null, so getPropertiesFor throws BusException until setDepot is called.
     */
    public PropertyFileConfigurator() {}
    
    /**
     * Constructor - does nothing without a delegate Depot
     * @param depot The delegate Depot to set as this PropertyFileConfigurator's source
     * for Properties retrieval operations
     */
    public PropertyFileConfigurator(Depot depot) {
        if (depot == null) {
            throw new NullPointerException("Depot cannot be null");
        }
        this.depot = depot;
    }

    /**
     * Set the {@link Depot} to use for this PropertyFileConfigurator.
     * @param inDepot The Depot for this PropertyFileConfigurator to use.
     */
    public void setDepot( Depot inDepot ) {
        if ( inDepot == null ) throw new NullPointerException("Depot cannot be null");
        LOGGER.debug( inDepot );
        this.depot = inDepot;
        // Re-propagated so a replacement Depot also receives an aggregator that was set earlier.
        propagateBusEventAggregator();
    }

    /**
     * A helper method to propagate calls to setBusEventAggregator of this instance
     * to the Delegate Depot, but only if the Depot conforms to {@link AcceptsBusEventAggregator}.
     */
    private void propagateBusEventAggregator(){
        if (mBusEventAggregator != null && depot instanceof AcceptsBusEventAggregator) {
            ((AcceptsBusEventAggregator) depot).setBusEventAggregator(mBusEventAggregator);
        }
    }

    /**
     * @return the Depot for this PropertyFileConfigurator to delegate to.  Returns null if no
     *  Depot was set.
     */
    @Override
    public Depot getDepot() {
        return depot;
    }

    /**
     *
     *
     * @param name The name of the component for which to retrieve {@link Properties}.
     * @return A Properties object - could be empty.
     * @throws BusException When there is a problem retrieving property information from the underlying Depot.
     */
    @Override
    public Properties getPropertiesFor(String name) throws BusException {
        Properties ret = new Properties();
        try {
            // A BusException is not an IOException, so it passes through the catch below
            // unchanged.
            if ( depot == null ) throw new BusException("A property file configurator has been set up without " +
                    "a working depot.  Check your depot configuration for errors.");
            // A null stream means the component has no properties; the result is then empty
            // Properties, not an error.
            InputStream is = depot.getInputStreamFor( name, "properties" );
            //success of getInputStreamFor above determined by non-null InputStream returned.
            if (is == null) {
                //no can do...
                if ( LOGGER.isDebugEnabled() ) LOGGER.debug( "Component "+name+" did not exist" );
            } else {
                try {
                    // get data out of stream and into our local copy as bytes
                    byte[] bytes = StreamUtils.getBytes(is);
                    ret.load(new ByteArrayInputStream(bytes));
                    //property retrieval success, broadcast event
                    if (mBusEventAggregator != null && !(depot instanceof  AcceptsBusEventAggregator)) {
                        mBusEventAggregator.configurationRead(name, depot.describe(name, "properties"), new String(bytes));
                    }
                } finally {
                    // The stream is closed even when reading or loading throws.
                    IOUtils.closeQuietly(is);
                }

            }
            return ret;
        } catch (IOException e) {
            LOGGER.warn("Error retrieving properties for '"+name+"': "+e);
            LOGGER.debug("Exception details: ",e);
            // The cause is kept in the BusException after being logged.
            throw new BusException("Error retrieving properties for '"+name+"'", e); } 
    }

    /**
     * Returns the String representation of this PropertyFileConfigurator.
     * @return The String representation of this PropertyFileConfigurator.
     */
    @Override public String toString() {
        return String.valueOf( getDepot() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBusEventAggregator(BusEventAggregator pBusEventAggregator) {
        mBusEventAggregator = pBusEventAggregator;
        propagateBusEventAggregator();
    }
}
