package stubs.changelog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.drasatia.changelog.AbstractAgent;
import com.drasatia.changelog.PermanentException;
import com.drasatia.changelog.TemporaryException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Stand-in for a user's Agent: writes each entry and deleted entry it is handed into the output
 * folder, as 0001-entry.xml, 0002-deleted-entry.xml and so on. An entry holding the text
 * "fail-permanently" fails with a PermanentException; one holding "fail-temporarily-N" fails
 * with a TemporaryException the first N times it is handed.
 */
public class FolderAgent extends AbstractAgent {

    private static final Pattern TEMPORARILY = Pattern.compile("fail-temporarily-(\\d+)");
    private static final Pattern ID = Pattern.compile("<(?:\\w+:)?id>([^<]*)</");

    private File mOutputFolder;
    private int mCount;
    private final Map<String, Integer> mFailures = new HashMap<String, Integer>();

    public void setOutputFolder(File pOutputFolder) {
        mOutputFolder = pOutputFolder;
    }

    @Override
    protected void startService() throws Exception {
        validateNotNull(mOutputFolder, "The output folder is not set");
        FileUtils.forceMkdir(mOutputFolder);
        mCount = mOutputFolder.list().length;
    }

    @Override
    protected void stopService() {
    }

    @Override
    protected void consumeEntry(InputStream pInputStream) throws PermanentException, TemporaryException {
        consume(pInputStream, "entry");
    }

    @Override
    protected void consumeDeletedEntry(InputStream pInputStream) throws PermanentException, TemporaryException {
        consume(pInputStream, "deleted-entry");
    }

    private synchronized void consume(InputStream pInputStream, String pKind) throws PermanentException, TemporaryException {
        try {
            final String entry = IOUtils.toString(pInputStream, StandardCharsets.UTF_8);
            if (entry.contains("fail-permanently")) {
                throw new PermanentException("The entry asks to fail permanently");
            }
            final Matcher matcher = TEMPORARILY.matcher(entry);
            if (matcher.find()) {
                final Matcher id = ID.matcher(entry);
                final String key = id.find() ? id.group(1) : entry;
                final int failures = mFailures.getOrDefault(key, 0);
                if (failures < Integer.parseInt(matcher.group(1))) {
                    mFailures.put(key, failures + 1);
                    throw new TemporaryException("The entry asks to fail temporarily, time " + (failures + 1));
                }
            }
            FileUtils.writeStringToFile(new File(mOutputFolder, String.format("%04d-%s.xml", ++mCount, pKind)), entry, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new TemporaryException("Could not write the entry", e);
        }
    }
}
