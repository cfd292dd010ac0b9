package neo.nursery.transformers;

import java.net.InetAddress;
import java.net.UnknownHostException;

import neo.nursery.BusException;

/**
 * Transforms a String value to an {@link InetAddress} instance.
 * <p>
 * If the value doesn't resolve to an IP address, {@link IllegalArgumentException} is thrown.
 * </p>
 *
 */
public class InetAddressTransformer extends AbstractPropertyTransformer {

    protected Object transform(String pValue) throws IllegalArgumentException, BusException {
        try {
            // Literal IP addresses are parsed directly, while host names may trigger a blocking
            // DNS lookup. Surrounding whitespace is not trimmed.
            return InetAddress.getByName(pValue);
        } catch (UnknownHostException e) {
            // Rethrown as IllegalArgumentException to match the contract of transform(String).
            throw new IllegalArgumentException("'" + pValue + "' is not a known host", e);
        }
    }
}
