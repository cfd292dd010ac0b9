package neo.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Category;

/**
 * Enthält statische Methoden zum Extrahieren von ZIP-Archiven
 */
public class ZipUtil {
    /** ZipUtil Logger. */
    private static final Category LOGGER = Category.getInstance(ZipUtil.class);

    /**
     * Liefert alle Dateinamen in einem ZIP Archiv.
     * @param zipFile Das Archiv (null verboten)
     * @return Dateinamen (niemals null).
     */
    public static List getEntries(ZipFile zipFile) {
        // Names come in the archive's enumeration order, and directory entries are included.
        List list = new ArrayList();
        
        Enumeration entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            list.add(entry.getName());
        }
        return list;
    }
    

    /**
     * Extrahiert alle Einträge eines ZIP-Archivs, deren Namen mit
     * <code>fileName</code> beginnen. Das Zielverzeichnis wird dabei durch
     * <code>toDirectory</code> festgelegt.
     * <br>Beispiel:
     * <br>
     * <code>ZipFile zipFile = new ZipFile("test.zip");
     * extract(zipFile, "C:/", "donal/duck/myFile.html");
     * </code>
     * 
     * <p>Liegt die Datei <code>myFile.html</code> in <code>test.zip</code> im
     * Verzeichnis <code>donal/duck/</code>, wird die Datei in
     * <code>C:/donal/duck/myFile.html</code> angelegt. Eine bereits
     * vorhandene Datei wird überschrieben.</p> 
     * 
     * @param zipFile Das ZIP-Archiv (null verboten)  
     * @param toDirectory Das Zielverzeichnis (null verboten)  
     * @param fileName Die zu extrahierende Datei (null verboten)  
     * @throws IOException Falls etwas schief geht  
     */
    public static void extract(ZipFile zipFile, String toDirectory,
                               String fileName) throws IOException {
        extract(zipFile, new File(toDirectory), fileName);
    }

    /**
     * Siehe {@link #extract(ZipFile, String, String)}.
     * 
     * @param zipFile Das ZIP-Archiv (null verboten)  
     * @param toDirectory Das Zielverzeichnis (null verboten)  
     * @param fileName Die zu extrahierende Datei (null verboten)  
     * @throws IOException Falls etwas schief geht  
     */
    public static void extract(ZipFile zipFile, File toDirectory,
                               String fileName) throws IOException {
        List list = new ArrayList(1);
        list.add(fileName);
        extract(zipFile, toDirectory, list);
    }

    /**
     * Extrahiert mehrere Dateien aus einem ZIP Archiv. Es werden alle Dateien
     * und alle Verzeichnisse extrahiert, die entweder in der angegebenen Liste
     * vorkommen oder deren Namen mit einem der Namen der angegebenen Dateinamen
     * beginnen.
     * <br>
     * Das Zielverzeichnis wird durch <code>toDirectory</code>
     * festgelegt.
     * <br>
     * Beispiel:
     * <br>
     * <code>
     * ZipFile zipFile = new ZipFile("test.zip"); <br>
     * List toExtract = new ArrayList();<br>
     * toExtract.add("directory");<br>
     * toExtract.add("10016/assets/");<br><br>
     * extract(zipFile, "C:/", toExtract);
     * </code>
     * 
     * <p>Alle Dateien im Verzeichnis <code>directory</code>, sowie das
     * Verzeichnis selbst werden nach C:/directory extrahiert. Bereits
     * vorhandene Dateien werden überschrieben.</p>
     * 
     * <p><code>toDirectory</code> und jede Liste von <code>fileNames</code>
     * dürfen nicht null sein, darf aber leer sein.</p>
     * 
     * @param zipFile Das ZIP-Archiv (null verboten)  
     * @param toDirectory Das Zielverzeichnis (null verboten)  
     * @param fileNames Die zu extrahierenden Dateien/Verzeichnisse (null verboten)  
     * @throws IOException Falls etwas schief geht
     */
    public static void extract(ZipFile zipFile, String toDirectory,
                               Collection fileNames) throws IOException {
        extract(zipFile, new File(toDirectory), fileNames);
    }

    /**
     * Siehe {@link #extract(ZipFile, String, Collection)}.
     * 
     */
    public static void extract(ZipFile zipFile, File toDirectory,
                               Collection fileNames) throws IOException {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Extracting " + zipFile.getName() + " to " +
                         toDirectory + " only files " + fileNames);
        
        // Appending "." and canonicalizing resolves "..", "." and symbolic links once. Every
        // entry's canonical target can then be compared against this one base path.
        String basePath = new File(toDirectory, ".").getCanonicalPath();
        Enumeration entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            // Every entry is tested against every requested name, so an empty collection extracts
            // nothing.
            Iterator i = fileNames.iterator();
            while (i.hasNext()) {
                String fileName = (String)i.next();
                // Matching is a plain string prefix, so "dir" also matches "dirty/a.txt", and an
                // empty name matches every entry. An entry matching several requested names is
                // written once per match, each time overwriting the file.
                if (entry.getName().startsWith(fileName)) {
                    File outputFile = new File(toDirectory, entry.getName());
                    // Entries such as "../x" resolve outside the target directory. They abort the
                    // whole extraction with an IOException. Files already written by earlier
                    // entries stay on disk.
                    if (!isInsideDirectory(basePath, outputFile))
                        throw new IOException("Entry " + entry.getName() +
                                              " lies outside of " + toDirectory);
                    if(entry.isDirectory()) {
                        outputFile.mkdirs();
                        // This continue only moves on to the next requested name, not to the next
                        // entry.
                        continue;
                    }
                    File parentFile = outputFile.getParentFile();
                    // Archives need not contain entries for parent directories, so missing parents
                    // are created before the file is opened.
                    if (!parentFile.exists())
                        parentFile.mkdirs();

                    InputStream from = new BufferedInputStream(zipFile.getInputStream(entry));
                    OutputStream to;
                    try {
                        to = new BufferedOutputStream(new FileOutputStream(outputFile));
                    } catch (IOException e) {
                        from.close();
                        throw e;
                    }
                    try {
                        IOUtils.copy(from, to);
                    } finally {
                        // Flush and close failures are only logged, so each later close still runs
                        // and extraction goes on with the next match.
                        try {
                            to.flush();
                        } catch (Exception ex) {
                            LOGGER.warn(ex.toString());
                        }
                        try {
                            to.close();
                        } catch (Exception ex) {
                            LOGGER.warn(ex.toString());
                        }
                        try {
                            from.close();
                        } catch (Exception ex) {
                            LOGGER.warn(ex.toString());
                        }
                    }
                }
            }
        }
    }
    
    private static boolean isInsideDirectory(String basePath, File file) throws IOException {
        String path = file.getCanonicalPath();
        // The trailing separator stops a sibling such as "/tmp/outside" from passing as inside
        // "/tmp/out" on a plain prefix test. A base that already ends in a separator, such as a
        // root, is not doubled.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }

    static byte[] compress2(String text) {
        // The second argument selects raw deflate with no zlib header or checksum. Only an
        // Inflater also created with nowrap, as in decompress2, can read the result; gzip tools
        // cannot.
        Deflater deflater = new Deflater(Deflater.BEST_SPEED, true);
        try {
            deflater.setInput(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        deflater.finish();
        // The output can be longer than the text, for short, incompressible or multibyte text, so
        // it is read until the deflater has finished.
        ByteArrayOutputStream result = new ByteArrayOutputStream(text.length());
        byte[] output = new byte[1024];
        while (!deflater.finished()) {
            result.write(output, 0, deflater.deflate(output));
        }
        return result.toByteArray();
    }

    static String decompress2(byte[] data) throws DataFormatException {
        Inflater inflater = new Inflater(true);
        inflater.setInput(data);
        byte[] output = new byte[1024];
        // The bytes are decoded once at the end, so a character split between chunks stays whole.
        ByteArrayOutputStream result = new ByteArrayOutputStream(data.length *3);
        int datalen;
        while ((datalen = inflater.inflate(output)) != 0) {
            result.write(output, 0, datalen);
        }
        return result.toString(StandardCharsets.UTF_8);
    }
    

    public static byte[] compress(String text) {
        ByteArrayOutputStream compressed = new ByteArrayOutputStream(text.length());
        try {
            GZIPOutputStream gzout = new GZIPOutputStream(compressed);
            OutputStreamWriter osw = new OutputStreamWriter(gzout, "UTF-8");
            osw.write(text);
            osw.flush();
            // Closing the writer also finishes the gzip stream and writes its trailer. Without the
            // close, decompress would read a truncated stream.
            osw.close();
        } catch (IOException e) {
        }
        // If an IOException occurs, whatever bytes were written so far are returned.
        return compressed.toByteArray();
    }

    public static String decompress(byte[] data) throws DataFormatException {
        StringBuffer result = new StringBuffer(data.length *3);
        ByteArrayInputStream decompressed = new ByteArrayInputStream(data);
        try {
            GZIPInputStream gzin = new GZIPInputStream(decompressed);
            InputStreamReader isr = new InputStreamReader(gzin, "UTF-8");
            char[] buffer = new char[1024];
            int len;
            while ((len = isr.read(buffer)) != -1) {
                result.append(buffer, 0, len);
            }
            isr.close();
        } catch (IOException e) {
            // Any read or format error, including input that is not gzip, yields an empty string
            // instead of an exception.
            return "";
        }
        return result.toString();
    }


    /**
     * args[0] names the input file, read in the platform charset. args[2] is the iteration count.
     * The text is compressed once up front, so decompression timing excludes compression.
     */
    public static void compresstest(String[] args, boolean compress) throws Exception {
        String s = FileUtils.readFileToString(new File(args[0]), Charset.defaultCharset());
        byte[] compressed = compress(s);
        int size = s.length();
        int max = Integer.parseInt(args[2]);
        long start = System.currentTimeMillis();
        for (int i=0;i<max;i++) {
            if (compress) {
                compress(s);
            } else {
                decompress(compressed);
            }
        }
        long stop = System.currentTimeMillis();
        // A zero elapsed time is reported separately to avoid dividing by zero. The rate counts
        // characters, and size * max / ms uses integer division: 1000 chars times 100 runs in 50
        // ms gives 2000, and 2000 * 1000 / 1024 / 1024 is about 1.91.
        if ((stop-start)==0)
            System.out.println("no time elapsed ...");
        else
            System.out.println((compress ? "En" : "De") + "coded " + size + " characters (" + compressed.length + " bytes compressed) "+max+" times in " + (stop-start) + " milliseconds at " + size * max / (stop - start) * 1000.0 / 1024.0 / 1024.0 + "Mb/s");
    }

    public static void main(String[] args) throws Exception {
      // Both system properties must be set; a missing one throws NumberFormatException.
      for (int i = 0; i < Integer.parseInt(System.getProperty("decompressiterations")); i++) compresstest(args, false);
      for (int i = 0; i < Integer.parseInt(System.getProperty("compressiterations")); i++) compresstest(args, true);
    }    

}
