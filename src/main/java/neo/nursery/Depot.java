package neo.nursery;

import java.io.IOException;
import java.io.InputStream;

/**
 * A store of configuration resources, addressed by component name and type.
 */
public interface Depot {

    /**
     * @return The resource for the name and type (e.g. "/svc/Ports", "properties"), or null when
     *  there is none.
     */
    InputStream getInputStreamFor(String name, String type) throws IOException;

    /**
     * @return A description of where the resource for the name and type is read from.
     */
    String describe(String name, String type);
}
