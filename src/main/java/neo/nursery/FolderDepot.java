/*
 * Maps a component name and a resource type to one file under a root folder and opens it when it
 * is a regular file. Lookups and descriptions use the same path rule, so a description names
 * exactly the file that was read or would be read.
 */
package neo.nursery;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A {@link Depot} that reads <code>&lt;root&gt;/&lt;name&gt;.&lt;type&gt;</code> from a folder, e.g.
 * "/svc/Ports" as <code>&lt;root&gt;/svc/Ports.properties</code>.
 */
public class FolderDepot implements Depot {

    private File mRoot;

    public FolderDepot() {
    }

    public FolderDepot(File pRoot) {
        mRoot = pRoot;
    }

    public File getRoot() {
        return mRoot;
    }

    public void setRoot(File pRoot) {
        mRoot = pRoot;
    }

    private File getFileFor(String pName, String pType) {
        // java.io.File resolves the child against the parent even when it starts with "/". For
        // example, root "/conf" and "/svc/Ports" with type "properties" give
        // "/conf/svc/Ports.properties".
        return new File(mRoot, pName + "." + pType);
    }

    @Override
    public InputStream getInputStreamFor(String pName, String pType) throws IOException {
        final File file = getFileFor(pName, pType);
        // A missing file or a directory gives null instead of an exception. A stream that is
        // returned must be closed by the caller.
        return file.isFile() ? new FileInputStream(file) : null;
    }

    @Override
    public String describe(String pName, String pType) {
        return getFileFor(pName, pType).getAbsolutePath();
    }

    @Override
    public String toString() {
        return "FolderDepot " + mRoot;
    }
}
