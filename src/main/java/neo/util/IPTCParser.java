package neo.util;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.iptc.IptcDirectory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * The IPTCParser is used to read IPTC information from image files. The output
 * will be a simple XML based on the IPTC id attributes:
 * 
 * <pre>
 *  &lt;io>
 *    &lt;IPTC id="2:5">Some value&lt;/IPTC>
 *    &lt;IPTC id="2:25">Another value&lt;/IPTC>
 *  &lt;/io>
 * </pre>
 */
public class IPTCParser {

	private static Category logger = Category.getInstance(IPTCParser.class);

	static final String xmlHeader = "<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE io><io>";
	static final String xmlFooter = "</io>"; 

	/**
	 * Dataset number within record 2, mapped to its value. A repeated dataset keeps only one
	 * value.
	 */
	private HashMap<Integer, String> tags;
	private String mImageEncoding;

	public IPTCParser() {
		this("utf-8");
	}

	public IPTCParser(String pImageEncoding) {
		this.tags = new HashMap<Integer, String>();
		mImageEncoding = pImageEncoding;

		if(logger.isDebugEnabled()) {
			logger.debug("Using Image encoding : " + mImageEncoding);
		}
	}

	/**
	 * Load up the file linked to by the file path and parse its embedded IPTC
	 * metadata. The result is an amalgamated xml with all the data in it.
	 * 
	 * Values containing these characters will be escaped:
	 * <br/>&lt; &gt; &amp; <br/>
	 * 
	 * @param fileName
	 *            absolute file path to the file we want to parse
	 * @return a well formed XML file with the data of whichever was recognized
	 *         in the file.
	 */
	public static StringBuffer getIPTCXml(String fileName) throws IOException {
		FileInputStream in = new FileInputStream(new File(fileName));
		
		return getIPTCXml(in);
	}
	
	
	/**
	 * Load the supplied <tt>InputStream</tt> and parse the IPTC metadata that
	 * is embedded in that file. The result is an amalgamated xml with all the data in it.
	 * <br/>
	 * Values containing these characters will be escaped:
	 * <br/>&lt; &gt; &amp; <br/>
	 * 
	 * @param imageStream
	 *           an already resolved {@link InputStream}
	 * @return well formed XML file with the data of whichever was recognized
	 *         in the file.
	 */
	public static StringBuffer getIPTCXml(InputStream imageStream) throws IOException {
		
		IPTCParser p = new IPTCParser();
		
		return p.parse(imageStream);
	}

	/**
	 * load the supplied <tt>InputStream</tt> and parse the IPTC metadata that
	 * is embedded in that file. The result is an amalgamated xml with all the data in it,
	 * encoded with the given encoding.
	 * <br/>
	 * Values containing these characters will be escaped:
	 * <br/>&lt; &gt; &amp; <br/>
	 * 
	 * @param pImageStream
	 *           an already resolved {@link InputStream}
	 * @param pImageEncoding
	 *           the encoding used for the returned bytes
	 * @return well formed XML file with the data of whichever was recognized
	 *         in the file.
	 */
	public static byte[] getIPTCXmlBytes(InputStream pImageStream, String pImageEncoding) throws IOException {

		IPTCParser p = new IPTCParser(pImageEncoding);
		
		// The same encoding name is used for the bytes. An unknown name throws
		// UnsupportedEncodingException, which is an IOException.
		return p.parse(pImageStream).toString().getBytes(pImageEncoding);
	}
	
	private StringBuffer parse(InputStream imageStream) throws IOException {
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(new BufferedInputStream(imageStream));

            // Loop and store each of the tags found in the image
            final Directory directory = metadata.getFirstDirectoryOfType(IptcDirectory.class);

            if (directory != null) {
                for (Tag tag : directory.getTags()) {
                    // IPTC tag types carry the record in the high byte, so subtracting 2 << 8
                    // (512) leaves the dataset number. For example, tag type 517 becomes key 5,
                    // written as id "2:5".
                    this.tags.put(tag.getTagType() - (2 << 8), directory.getString(tag.getTagType()));
                }
            }

            return createNewXml();
        } catch (ImageProcessingException e) {
            // Library parsing failures are rethrown as IOException so callers handle a single
            // exception type.
            throw new IOException("Error while parsing IPTC information.", e);
        }
	}

	private StringBuffer createNewXml() {

		StringBuffer xml = new StringBuffer();

		xml.append(xmlHeader);

		// HashMap iteration order is not defined, so the IPTC elements may come out in any order.
		for (Map.Entry<Integer, String> entry : this.tags.entrySet()) {

			xml.append("<IPTC id=\"2:").append(entry.getKey()).append("\">");

			xml.append(makeXmlSafe(entry.getValue()));

			xml.append("</IPTC>\n");
		}

		xml.append(xmlFooter);

		return xml;
	}
	
	private String makeXmlSafe(String source) {
		
		char[] chars = new char[source.length()]; 
		
		source.getChars(0, chars.length, chars, 0);
		
		StringBuffer buffer = new StringBuffer(source.length());
		
		for (int i = 0; i < chars.length; ++i) {
			
			// Drops control and ignorable characters, most of which XML 1.0 does not allow. Tab,
			// carriage return and newline are removed as well.
			if (!Character.isIdentifierIgnorable(chars[i]) && !Character.isISOControl(chars[i])) {
				buffer.append(chars[i]);
			}
		}
		
		source = buffer.toString();
		
		// Ampersands must be escaped first, or the "&" of "&lt;" and "&gt;" would be escaped again
		// into "&amp;lt;".
		source = source.replaceAll("&", "&amp;");
		source = source.replaceAll("<", "&lt;");
		source = source.replaceAll(">", "&gt;");

		return source;
	}
	
	public static void main(String[] args) throws IOException {

		if (args.length != 1) {
			System.err.println("Usage: neo.util.IPTCParser <image file>");
			return;
		}

		System.out.println(getIPTCXml(args[0]));
	}
}
