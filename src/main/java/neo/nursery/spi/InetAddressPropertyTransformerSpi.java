/*
 * Service provider that hands out InetAddressTransformer for InetAddress properties. That
 * transformer resolves the host name and throws IllegalArgumentException for unknown hosts.
 */
package neo.nursery.spi;

import com.drasatia.nursery.spi.PropertyTransformerSpi;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

import neo.nursery.PropertyTransformer;
import neo.nursery.transformers.InetAddressTransformer;

/**
 * Creates new {@link InetAddressTransformer}s.
 */
class InetAddressPropertyTransformerSpi implements PropertyTransformerSpi {

    public List<? extends Class> getPropertyTypes() {
        return Collections.singletonList(InetAddress.class);
    }

    /**
     * Each call returns a new transformer.
     */
    public PropertyTransformer newInstance() {
        return new InetAddressTransformer();
    }

}
