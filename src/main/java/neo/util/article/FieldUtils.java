package neo.util.article;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import neo.util.StringUtil;
import neo.util.xml.ClasspathEntityResolver;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Helper functions for date and XML field values.
 */
public class FieldUtils {

	private static Category logger = Category.getInstance(FieldUtils.class);

	/**
	 * Parses a date given as yyyyMMddHHmmss or yyyy-MM-ddTHH:mm:ss.
	 */
	public static Date getDateFromString(String date) {
		
		// A 14-character value is taken as yyyyMMddHHmmss and rewritten to the separated form
		// before tokenizing.
		if(date.length() == 14) 
			date = getDateString(date); 
		
        // set(...) below does not touch MILLISECOND, so it is cleared here.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MILLISECOND, 0);
        
		try {
			StringTokenizer t = new StringTokenizer(date, ":-T");
			// Calendar months are 0-based, hence the -1. A non-numeric token becomes 1 through
			// getInt. Fewer than six tokens throws, which leads to the retry below.
			c.set(getInt(t.nextToken()),
					getInt(t.nextToken()) - 1, getInt(t.nextToken()),
					getInt(t.nextToken()), getInt(t.nextToken()), getInt(t
							.nextToken()));

		} catch (Exception ex) {
			// In the retry, a value shorter than 14 characters makes getDateString(String) fall
			// back to the current time. A malformed date therefore yields "now" instead of
			// failing.
			date = getDateString(date);
			StringTokenizer t = new StringTokenizer(date, ":-T");
			c.set(getInt(t.nextToken()),
					getInt(t.nextToken()) - 1, getInt(t.nextToken()),
					getInt(t.nextToken()), getInt(t.nextToken()), getInt(t
							.nextToken()));	
		}

		return c.getTime();
	}

	public static String getDateString(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);

		// The month is shifted from 0-based to 1..12. Every part except the year is zero-padded to
		// two digits.
		String retString = getDateComponent(c.get(Calendar.YEAR) + "",
				Calendar.YEAR)
				+ "-"
				+ getDateComponent(c.get(Calendar.MONTH) + 1 + "",
						Calendar.MONTH)
				+ "-"
				+ getDateComponent(c.get(Calendar.DATE) + "", Calendar.DATE)
				+ "T"
				+ getDateComponent(c.get(Calendar.HOUR_OF_DAY) + "",
						Calendar.HOUR_OF_DAY)
				+ ":"
				+ getDateComponent(c.get(Calendar.MINUTE) + "", Calendar.MINUTE)
				+ ":"
				+ getDateComponent(c.get(Calendar.SECOND) + "", Calendar.SECOND);
		return retString;
	}
   

	private static String getDateString(String date) {
		Calendar c = Calendar.getInstance();
		String retString = "";

		try {
			retString = getDateComponent(date.substring(0, 4), Calendar.YEAR)
					+ "-"
					+ getDateComponent(date.substring(4, 6), Calendar.MONTH)
					+ "-"
					+ getDateComponent(date.substring(6, 8), Calendar.DATE)
					+ "T"
					+ getDateComponent(date.substring(8, 10),
							Calendar.HOUR_OF_DAY)
					+ ":"
					+ getDateComponent(date.substring(10, 12), Calendar.MINUTE)
					+ ":"
					+ getDateComponent(date.substring(12, 14), Calendar.SECOND);

		} catch (Exception ex) {			
			retString = getDateComponent(c.get(Calendar.YEAR) + "", Calendar.YEAR)
			+ "-"
			+ getDateComponent(c.get(Calendar.MONTH) + 1 + "", Calendar.MONTH)
			+ "-"
			+ getDateComponent(c.get(Calendar.DATE) + "", Calendar.DATE)
			+ "T"
			+ getDateComponent(c.get(Calendar.HOUR_OF_DAY) + "",
					Calendar.HOUR_OF_DAY)
			+ ":"
			+ getDateComponent(c.get(Calendar.MINUTE) + "", Calendar.MINUTE)
			+ ":"
			+ getDateComponent(c.get(Calendar.SECOND) + "", Calendar.SECOND);             
		}
		return retString;
	}

	/**
	 * A non-numeric part is replaced by the current value of that field, with the month made
	 * 1-based. A value above the field's maximum is also replaced by the current value, while zero
	 * and negatives are kept. For MINUTE, "7" gives "07" and "75" gives the current minute. The
	 * year is returned unpadded.
	 */
	public static String getDateComponent(String dateSubstring, int part) {
		int value = 1;

		try {
			value = Integer.parseInt(dateSubstring);
		} catch (Exception ex) {			
			value = Calendar.getInstance().get(part);
			if(part == Calendar.MONTH) 
				value++;			
		}
		
		if(part == Calendar.YEAR)
			return value+"";

		switch (part) {
		case Calendar.MONTH:
			if (value > 12)
				value = Calendar.getInstance().get(Calendar.MONTH) + 1;
			break;
		case Calendar.DATE:
			if (value > 31)
				value = Calendar.getInstance().get(Calendar.DATE);
			break;
		case Calendar.HOUR_OF_DAY:
			if (value > 23)
				value = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			break;
		case Calendar.MINUTE:
			if (value > 59)
				value = Calendar.getInstance().get(Calendar.MINUTE);
			break;
		case Calendar.SECOND:
			if (value > 59)
				value = Calendar.getInstance().get(Calendar.SECOND);
			break;
		default:
		}
		
		if(value < 10)
			return "0"+value;
		else
			return value+"";
	}

	/**
	 * Any non-numeric token becomes 1. For the month this means January after the -1 in the
	 * caller.
	 */
	private static int getInt(String string) {
		try {
			return (new Integer(string)).intValue();
		} catch (Exception ex) {
			return 1;
		}
	}

	/**
	 * returns ALL inline images in all html fields
	 * @param fields Map with (Field_Name, Field_Content)
	 * @return Hashtable (Field_Name, Set of ImageIds)
	 */
	public static Hashtable getInlineImages(Map fields) {

		Hashtable result = new Hashtable();
		Iterator i = null;
		// The catch lies outside the key loop, so the first field that fails ends processing of
		// all remaining fields. Fields finished before it are still returned.
		try {
			i = fields.keySet().iterator();
			while (i.hasNext()) {
				String key = (String) i.next();
				// The value is lower-cased, so tag and attribute names match regardless of case.
				String value = fields.get(key)
						.toString().toLowerCase();

				int fromIndex = 0;
				Hashtable h = new Hashtable();
				while (value.indexOf("<image", fromIndex) != -1) {
					// get the image reference 'refid'
					int start = value.indexOf("<image", fromIndex);
					int stop1 = value.indexOf("/>", start);
					int stop2 = value.indexOf("</image>", start);
					int stop = 0;
					
					// there are two variants of image references
					// <image .. /> and <image .. ></image>
					if (stop1 != -1 && (stop2 == -1 || stop2 >= stop1)) {
						stop = stop1 + 2;
						fromIndex = stop;
					} else {
						stop = stop2;
						fromIndex = stop + "</image>".length();
					}
					
					// If neither end marker follows, stop is -1, so substring throws and the scan
					// ends.
					String imageElement = value.substring(start, stop);

					// The digits following refid=" are collected, so refid="42" yields 42. No
					// digits means new Integer("") throws.
					int startNumber = imageElement.indexOf("refid=\"") + "refid=\"".length();
					StringBuffer buffer = new StringBuffer();
					char c = imageElement.charAt(startNumber);
					while (Character.isDigit(c)) {
						buffer.append(c);
						startNumber++;
						c = imageElement.charAt(startNumber);
					}
					// The Hashtable serves as a set, so a repeated refid appears only once.
					h.put(new Integer(buffer.toString()), "" + "true");
				}
				result.put(key, h.keySet());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * value is either "now" or comma-separated key=value pairs applied left to right. Diff keys
	 * shift the current time and Exact keys set a field; for example, "monthExact=3" stores month
	 * index 2. Calendar is lenient by default, so something like dayDiff=40 rolls into later
	 * months. Unknown keys with numeric values are ignored.
	 */
	public static String getDefaultDate(String value) {

		if (logger.isDebugEnabled())
			logger.debug("Create default date of string: " + value);

		DateFormat f = DateFormat.getDateTimeInstance(DateFormat.LONG,
				DateFormat.LONG);		
		String format = "";
		System.out.println("now: " + f.format(Calendar.getInstance().getTime()));

		Calendar ret = Calendar.getInstance();
		int newValue;
		String val;

		try {

			if (!value.equalsIgnoreCase("now")) {
				StringTokenizer stringTokenizer = new StringTokenizer(value, ",");
				while (stringTokenizer.hasMoreTokens()) {

					String s = stringTokenizer.nextToken();
					// A token without "=" is parsed whole, and a non-numeric value throws
					// NumberFormatException.
					val = s.substring(s.indexOf("=") + 1);
					newValue = (new Integer(val)).intValue();

					// yearDiff
					if (s.startsWith("yearDiff")) {
						ret.set(Calendar.YEAR, ret.get(Calendar.YEAR) + newValue);
					}

					// monthDiff
					else if (s.startsWith("monthDiff")) {
						ret.set(Calendar.MONTH, ret.get(Calendar.MONTH) + newValue);
					}

					// dayDiff
					else if (s.startsWith("dayDiff")) {
						ret.set(Calendar.DATE, ret.get(Calendar.DATE) + newValue);
					}

					// hourDiff
					else if (s.startsWith("hourDiff")) {
						ret.set(Calendar.HOUR_OF_DAY, ret
								.get(Calendar.HOUR_OF_DAY)
								+ newValue);
					}

					// minDiff
					else if (s.startsWith("minDiff")) {
						ret.set(Calendar.MINUTE, ret.get(Calendar.MINUTE)
								+ newValue);
					}

					// secDiff
					else if (s.startsWith("secDiff")) {
						ret.set(Calendar.SECOND, ret.get(Calendar.SECOND)
								+ newValue);
					}

					// yearExact
					else if (s.startsWith("yearExact")) {
						ret.set(Calendar.YEAR, newValue);
					}

					// monthExact
					else if (s.startsWith("monthExact")) {
						ret.set(Calendar.MONTH, newValue - 1);
					}

					// dayExact
					else if (s.startsWith("dayExact")) {
						ret.set(Calendar.DATE, newValue);
					}

					// hourExact
					else if (s.startsWith("hourExact")) {
						ret.set(Calendar.HOUR_OF_DAY, newValue);
					}

					// minExact
					else if (s.startsWith("minExact")) {
						ret.set(Calendar.MINUTE, newValue);
					}
					// secExact
					else if (s.startsWith("secExact")) {
						ret.set(Calendar.SECOND, newValue);
					}
				}
			}
		} catch (NumberFormatException e) {
			// Adjustments made before the bad token stay in effect.
			if (logger.isInfoEnabled())
				logger
						.info("Failed to create a default date of string: "
								+ value + " Fall back to system time");

		} finally {
			if (logger.isDebugEnabled())
				logger
						.debug("Created default date: "
								+ getDateString(ret.getTime()));

			// Because the return sits in finally, any exception from the try block is dropped and
			// the time adjusted so far is returned.
			return getDateString(ret.getTime());
		}
	}
	

	/**
	 * Generates a Enumeration XML String from the passed in String array
	 * @param value The selected Items
	 * @return An XML representation of the passed in String array
	 */
	public static String getEnumeration(final String[] value) {

		StringBuffer buffer = new StringBuffer();
		
		// A null array gives an empty string. Items are escaped, so markup characters stay text.
		if (value != null) {
			for (int i = 0; i < value.length; i++) {
				buffer.append("<ecs_selection>");
				buffer.append(StringUtil.escapeHtmlLight(value[i]));
				buffer.append("</ecs_selection>");
			}
		}
		return buffer.toString();
	}
	/**
	* Parses the Enumeration XML String and generates a String array
	* @param value The selected Items
	* @return A String array representation of the passed in XML 
	*/
	public static String[] getEnumeration(final String value) {

		//Create XML representation that looks like an Enumeration field
		EnumerationFieldHandler handler=new EnumerationFieldHandler(); 

		// A parse failure returns null, the same as null input, while blank input gives an empty
		// array.
		try {
			return toStringArray(handler,value);
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Takes the passed in XML string an extracts all individual fields to a Stringbuffer
	 * then returns the StringBuffers content as an array.
	 * @param pHandler - The Field handler which contains the fields delimiters
	 * @param pFieldXML - String representation of the XML to parse.
	 * @return The String array represented by the XML.
	 * @throws ParseException If an error occurs.
	 */
	private static String[] toStringArray(final FieldHandler pHandler,final String pFieldXML)
			throws ParseException {

		if (pFieldXML == null) {
			return null;
		}
		if (StringUtils.isBlank(pFieldXML))
			return new String[0];

		// Wrapping in a single root lets several top-level selections form one well-formed
		// document.
		String doc = pHandler.createXML(pFieldXML);

		parseXML(pHandler, doc);

		//Extract Message from handler
		List bufferes = pHandler.getElementsAsStringBuffers();
		
		Iterator i = bufferes.iterator(); 
		// The array holds one string per separator element, in document order.
		String[] enums=new String[bufferes.size()];
		
		int count = 0;
		
		while (i.hasNext()) {
			enums[count]=i.next().toString();
			count++;
		}
		return enums;
	}

	/**
	 * Parses the passed in XML with the passed in handler.
	 * @param pHandler - The handler receiving the parse events.
	 * @param pXML - The XML to parse.
	 * @throws ParseException If an error occurs.
	 */
	private static void parseXML(final DefaultHandler pHandler,final String pXML)
			throws ParseException {
		Reader r = null;
		try {
			XMLReader xmlReader = XMLReaderFactory.createXMLReader();
			xmlReader.setEntityResolver(new ClasspathEntityResolver(xmlReader
					.getEntityResolver()));
			xmlReader.setContentHandler(pHandler);
			// The handler's warning, error and fatalError methods do nothing. Failures reach the
			// caller only as exceptions thrown by parse.
			xmlReader.setErrorHandler(pHandler);
			r = new StringReader(pXML);
			InputSource source = new InputSource(r);
			xmlReader.parse(source);
		} catch (IOException e) {
			if (logger.isDebugEnabled())
				logger.debug("Error parsing XML field, contents: " + pXML, e);
			// -1 is used as the error offset because the parse position is not tracked.
			throw new ParseException("IOException caught parsing XML field: "
					+ e.getMessage(), -1);
		} 
		catch (SAXException e) {
			if (logger.isDebugEnabled())
				logger.debug("Error parsing XML field, contents: " + pXML, e);
			throw new ParseException("SAXException caught parsing XML field: "
					+ e.getMessage(), -1);
		}
		finally {
			if (r != null)
				try {
					r.close();
				} catch (IOException e) {
					logger.warn("Could not close reader: " + e.getMessage());
				}
		}
	}
	/**
	 * Handles basic field XML processing generating an array from a XML
	 * structure.
	 */
	abstract static class FieldHandler extends DefaultHandler {

		private static final String ROOT_ELEMENT = "tmproot";

		private boolean inElement;

		private List buffers;

		private StringBuffer currentBuffer;

		
		public abstract String getSeparator();
		
		/**
		 * Creates a complete xml document, including an xml and DOCTYPE header, as well as a ROOT element.
		 * @param pFragment The fragment of xml to wrap in to a document.
		 * @return The complete xml document.
		 */
		public final String createXML(final String pFragment) {
			// The internal subset declares the nbsp entity, which XML does not predefine, so
			// fragments containing &nbsp; still parse.
			String XML_BEGIN = "<?xml version=\"1.0\"?>"
					+ "<!DOCTYPE "+ROOT_ELEMENT+"[<!ENTITY nbsp \" \">]><"+ROOT_ELEMENT+">";
			String XML_END = "</"+ROOT_ELEMENT+">";
			StringBuffer buffer = new StringBuffer(XML_BEGIN);
			buffer.append(pFragment);
			buffer.append(XML_END);
			return buffer.toString();
		}

		public final List getElementsAsStringBuffers()
		{
			return buffers;
		}
		public void setDocumentLocator(Locator locator) {
			
		}
		public void startDocument() throws SAXException {
			// State is reset here so one handler instance can be reused across parses.
			inElement = false;
			buffers = new ArrayList();
			currentBuffer = new StringBuffer();
		}
		public void endDocument() throws SAXException {
			inElement=false;
		}
		public void startElement(String uri, String name, String qName,
				Attributes atts) throws SAXException {
			// Separator names are matched case-insensitively. Each separator start opens a new
			// buffer.
			if (qName.equalsIgnoreCase(getSeparator())) {
				currentBuffer = new StringBuffer();
				buffers.add(currentBuffer);
				inElement = true;
			}
		}
		public void endElement(String uri, String name, String qName)
				throws SAXException {
			// Closing an inner separator clears inElement, so text after it in an outer separator
			// is dropped.
			if (qName.equalsIgnoreCase(getSeparator()))
				inElement = false;
		}
		public void characters(char[] chars, int start, int length)
				throws SAXException {
			// A parser may deliver one text node in several calls, hence appending. Text outside
			// separators is ignored.
			if (inElement)
				for (int i = start; i < (start + length); i++) {
					currentBuffer.append(chars[i]);
				}
		}
		public void warning(SAXParseException exception) throws SAXException {
		}
		public void error(SAXParseException exception) throws SAXException {
		}
		public void fatalError(SAXParseException exception) throws SAXException {
			
		}

	}
	
	static class EnumerationFieldHandler extends FieldHandler
	{
		private static final String SEPARATOR_TAG ="ecs_selection";
		
		public String getSeparator() {
			return SEPARATOR_TAG;
		}
		
	}
}
