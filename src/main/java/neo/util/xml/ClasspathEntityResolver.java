package neo.util.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Tries to resolve an entity in the classpath.
 * <p/>
 * The entity resolver looks the system id up, rooted at /, in the classpath of
 * this class and then of the thread context classloader. In each classloader it
 * tries<br/>- the path itself<br/>- the path below META-INF<br/>- the simple
 * file name directly below META-INF.
 * </p>
 * <p/>
 * If nothing is found, the next resolver (if configured) is asked.
 * </p>
 */

public class ClasspathEntityResolver implements EntityResolver {
    protected final Logger mLogger = Logger.getLogger(getClass());

    private EntityResolver mNext;

    public ClasspathEntityResolver() {
        this(null);
    }

    public ClasspathEntityResolver(EntityResolver pNext) {
        mNext = pNext;
    }

    public void setNext(EntityResolver pNext) {
        mNext = pNext;
    }


    public InputSource resolveEntity(String pPublicId, String pSystemId) throws SAXException, IOException {
        if (mLogger.isDebugEnabled())
            mLogger.debug("Resolving entity '" + pPublicId + "', '" + pSystemId + "'");

        // Ensure the name starts with /
        String path = pSystemId;

        if (!pSystemId.startsWith("/"))
            path = "/" + pSystemId;

        ClassLoader classLoader = getClass().getClassLoader();
        InputStream stream = getResourceFromClassloader(path, classLoader);
        if (stream == null) {
            // Try again with thread context classloader
            stream = getResourceFromClassloader(path, Thread.currentThread().getContextClassLoader());
        }

        if (stream != null) return new InputSource(stream);

        mLogger.warn(String.format("Resource %s not found, trying next resolver if configured", pSystemId));
        return mNext != null ? mNext.resolveEntity(pPublicId, pSystemId) : null;
    }

    /**
     * Tries to load entity from classloader adhering to META-INF resource rules
     *
     * @param pPath         resource path
     * @param pClassLoader  classloader to load resource from
     * @return InputStream of loaded resource, or null if it couldn't be loaded
     */
    private InputStream getResourceFromClassloader(String pPath, ClassLoader pClassLoader) {

        String path = pPath.substring(1);
        InputStream stream = pClassLoader.getResourceAsStream(path);
        if (stream == null) {
            path = "META-INF/" + path;
            stream = pClassLoader.getResourceAsStream(path);
            if (stream == null) {
                path = "META-INF/" + new File(path).getName();
                stream = pClassLoader.getResourceAsStream(path);
            }
        }

        if (stream != null && mLogger.isDebugEnabled()) {
            URL resource = pClassLoader.getResource(path);
            mLogger.debug("Found entity: " + resource.toString()
            );
        }
        return stream;
    }
}
