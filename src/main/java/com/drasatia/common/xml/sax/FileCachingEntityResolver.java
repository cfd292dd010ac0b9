package com.drasatia.common.xml.sax;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
* Simple EntityResolver implementation that will cache remote documents on disk.
* <p/>
* Offers basic caching capabilities. will not invalidate cached entities!
* <p/>
* Useful in scenarios where the online repository is too slow to be considered reliable.
*/
public class FileCachingEntityResolver extends AbstractEntityResolver {

   private File mCachingDirectory;

   /**
    * Create new instance. Set caching directory to {@code java.io.tmpdir}/{@code entity-cache}
    */
   public FileCachingEntityResolver() {
       super();
       mCachingDirectory = new File(SystemUtils.getJavaIoTmpDir(), "entity-cache");
   }

   protected InputSource resolveImpl(String pPublicId, String pSystemId) throws SAXException, IOException {

       if (StringUtils.isNotBlank(pPublicId) && isURI(pPublicId)) {
           return getFromCache(pPublicId);
       }

       if (StringUtils.isNotBlank(pSystemId) && isURI(pSystemId)) {
           return getFromCache(pSystemId);
       }

       return null;
   }

   public File getCachingDirectory() {
       return mCachingDirectory;
   }

   /**
    * Set the directory for where to store the entity cache.
    * <p/>
    * Can be set at runtime, but there is no guarantee that any existing cache is invalidated.
    *
    * @param pCachingDirectory The directory to store the cache.
    */
   public void setCachingDirectory(File pCachingDirectory) {
       mCachingDirectory = pCachingDirectory;
   }

   private boolean isURI(String pURL) {
       try {
           new URI(pURL);
           return true;
       } catch (URISyntaxException e) {
           return false;
       }
   }

   private InputSource getFromCache(final String pURL) throws IOException {
       File cachedFile = new File(mCachingDirectory, DigestUtils.shaHex(pURL));

       if(!cachedFile.exists()) {
           URI uri = URI.create(pURL);
           final String uriScheme = uri.getScheme();

           // only remote documents over HTTP(S) are downloaded into the cache
           if (("http".equalsIgnoreCase(uriScheme) || "https".equalsIgnoreCase(uriScheme))) {
               downloadToFile(cachedFile, uri);
           }
       }

       if (cachedFile.exists()) {
           InputSource source = new InputSource(new FileInputStream(cachedFile));
           source.setSystemId(pURL);
           return source;
       }
       return null;
   }

   private void downloadToFile(File pFile, URI pUri) throws IOException {
       URL url = pUri.toURL();
       HttpURLConnection conn = (HttpURLConnection) url.openConnection();
       conn.connect();
       final int httpStatus = conn.getResponseCode();

       if (200 == httpStatus) {
           FileOutputStream fos = new FileOutputStream(pFile);
           boolean copied = false;
           try (InputStream in = conn.getInputStream()) {
               // a dropped connection may end a body of known length early without an error
               final long length = conn.getContentLengthLong();
               copied = IOUtils.copyLarge(in, fos) == length || length < 0;
           } finally {
               fos.close();
               // a partial download must not be served as a cached entity
               if (!copied) {
                   pFile.delete();
               }
           }
       }
       conn.disconnect();
   }

   public void doStartService() throws Exception {

       if (!mCachingDirectory.exists()) {
           if(!mCachingDirectory.mkdirs()) {
               throw new IllegalStateException("Not able to create caching directory, cannot continue.");
           }
       }
   }
}
