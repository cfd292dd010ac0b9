package com.drasatia.common.util;

import com.twelvemonkeys.lang.Validate;
import com.twelvemonkeys.net.MIMEUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.FileTypeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeTypes;

/**
 * Holds static helpers only, so the private constructor blocks instantiation.
 */
public class MimeTypeUtil {
    /**
     * The default Tika registry is loaded once and shared by every detection call.
     */
    private static final MimeTypes MIME_TYPES = MimeTypes.getDefaultMimeTypes();

    private MimeTypeUtil() {
    }

    /**
     * Guesses the mime type based on file name.
     * 
     * @param pFile the file to guess the mime-type of.
     * @return the mime type based on the extension of the given file name. May
     *         return <code>null</code> if unable to guess mime type.
     */
    public static String guessMimeType(File pFile) {
        Validate.notNull(pFile, "File may not be null");
        return guessMimeType(pFile.getName());
    }

    /**
     * Guesses the mime type based on file name.
     * 
     * @param pFileName the file name to guess the mime-type of.
     * @return the mime type based on the extension of the given file name. May
     *         return <code>null</code> if unable to guess mime type.
     */
    public static String guessMimeType(String pFileName) {
        Validate.notEmpty(pFileName, "File name may not be null or empty");
        // The name is lower-cased before lookup so the case of the extension does not matter, e.g.
        // "PHOTO.JPG" is looked up as "photo.jpg".
        return FileTypeMap.getDefaultFileTypeMap().getContentType(pFileName.toLowerCase());
    }

    /**
     * Detects the mime type of the given file by analysing the file content.
     * <p>
     * Uses the Tika library.
     * 
     * @return the mime type based on the content of the given file.
     */
    public static String detectMimeType(File pFile) throws IOException {
        Validate.notNull(pFile, "File may not be null");

        InputStream inputStream = null;
        try {
            inputStream = FileUtils.openInputStream(pFile);
            // A plain file stream does not support mark, so it is wrapped here; without the
            // wrapper the markSupported check in the stream overload would reject it.
            inputStream = new BufferedInputStream(inputStream);

            return detectMimeType(inputStream, pFile.getName());
        } finally {
            // Closing the buffered wrapper also closes the file stream; if opening failed the
            // variable is still null and closeQuietly ignores it.
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Detects the mime type by analyzing the content of the supplied input
     * stream.
     * <p>
     * Uses the Tika library.
     * 
     * @param pInputStream the input stream to detect the mime-type of. Must
     *        support {@link InputStream#mark(int)}.
     * @param pFileName name of the file that the input stream is based on. This
     *        is used as a hint to the type detection algorithm but may be
     *        <code>null</code>.
     * @return The detected mime-type, never <code>null</code>.
     * @throws IllegalArgumentException if given input stream is
     *         <code>null</code> or of it doesn't support mark.
     * @throws IOException if an I/O error occurs.
     */
    public static String detectMimeType(InputStream pInputStream, String pFileName) throws IOException {
        Validate.notNull(pInputStream, "InputStream may not be null");
        // Tika reads the head of the stream to detect the type and must be able to reset it
        // afterwards, which needs mark support.
        Validate.isTrue(pInputStream.markSupported(), "InputStream doesn't support mark: ", pInputStream.getClass().getName());

        // The name is only a hint; a null or blank name gives empty metadata and detection then
        // relies on content alone.
        Metadata metadata = getMetadata(pFileName);

        // Let Tika detect the mime-type.
        MediaType mediaType = MIME_TYPES.detect(pInputStream, metadata);

        return mediaType.toString();
    }

    private static Metadata getMetadata(String pFileName) {
        Metadata metadata = new Metadata();
        if (StringUtils.isNotBlank(pFileName)) {
            // Lower-cased for the same reason as in guessMimeType, so extension hints match
            // regardless of case.
            metadata.add(Metadata.RESOURCE_NAME_KEY, pFileName.toLowerCase());
        }
        return metadata;
    }

    /**
     * Returns the wildcard pattern (eg ".html") matching the supplied mime
     * type. If multiple extensions exist for the supplied mime type, the first
     * extension will be returned.
     * 
     * @param pMimeType
     * 
     * @return the extension matching the supplied mime type. May return
     *         <code>null</code> if unable to guess extension.
     */
    public static String getExtension(String pMimeType) {
        return MIMEUtil.getExtension(pMimeType);
    }

}
