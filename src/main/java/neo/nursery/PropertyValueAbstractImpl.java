/*
 * Base for PropertyValue implementations that keeps the raw string and a logger, leaving all
 * parsing methods to subclasses.
 */
package neo.nursery;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

public abstract class PropertyValueAbstractImpl implements PropertyValue {

    private final String mUnparsedValue;
    protected final Logger mLogger;

    protected PropertyValueAbstractImpl(String pUnparsedValue) throws BusException {
        // getClass() returns the runtime subclass, so log output is attributed to it.
        mLogger = Logger.getLogger( getClass() );
        // A null value throws IllegalArgumentException, so getUnparsedValue never returns null.
        Validate.notNull(pUnparsedValue, "UnparsedValue may not be null");
        this.mUnparsedValue = pUnparsedValue;
    }

    @Override
    public String getUnparsedValue() throws BusException {
        return mUnparsedValue;
    }
}
