/*
 * Keeps a one-off or recurring schedule (start and end time, a recurrence type with its
 * attributes, and a range bounded by an end date or an occurrence count), and converts it to and
 * from a small XML form. The constructor feeds non-blank XML through a SAX parser with this object
 * as the content handler, so startElement fills the same fields that the public setters write.
 * getScheduleXml writes those fields back out. The recurrence map holds the type under
 * RECURRENCE_TYPE plus the attributes of the daily, weekly, monthly or yearly element, and getInt
 * reads numbers from it whether they were stored as String or Integer.
 */
package neo.util.article;

import java.io.Serializable;
import java.io.StringReader;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import neo.util.xml.ClasspathEntityResolver;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

@Deprecated
public class Schedule implements ContentHandler, Serializable
{
 
  //Overall scheduling data
  public static final String START_TIME = "startTime";
  public static final String END_TIME = "endTime";
  public static final String RECURRENCE_TYPE = "recurrenceType";
  //Range data
  public static final String RANGE_START_TIME = "startDate";
  public static final String RANGE_END_TIME = "endDate";  
  public static final String RANGE_OCCURRENCES = "occurences";  
  //Daily/Weekly data
  public static final String INTERVAL = "interval";
  public static final String WEEKDAYS = "weekdays";  
  //Monthly/Yearly data
  public static final String DAY = "day";
  public static final String DATE = "date";  
  public static final String MONTH = "month";
  public static final String WEEK_OF_MONTH = "weekOfMonth";   
  //Days of the week
  public static final String MONDAY = "mo";
  public static final String TUESDAY = "tu";
  public static final String WEDNESDAY = "we";
  public static final String THURSDAY = "th";  
  public static final String FRIDAY = "fr";
  public static final String SATURDAY = "sa";
  public static final String SUNDAY = "su";
  //Recurrence types
  public static final int NO_RECURRENCE = 0;
  public static final int DAILY = 1;
  public static final int WEEKLY = 2;
  public static final int MONTHLY = 3;
  public static final int YEARLY = 4;
    
  private Date mStartTime;
  private Date mEndTime;
  private Map<String, Object>  mRecurrenceMap;
  
  private Date mRangeStart;
  private Date mRangeEnd;
  /**
   * -1 means no occurrence count is set; getScheduleXml writes this value whenever mRangeEnd is
   * null, so -1 can appear in the output.
   */
  private int mRangeOccurrence = -1;
  
  private boolean mInitialized = false;
  
  private static final String EMTPY = "";
 
  
 /**
  * Null or whitespace-only input leaves the schedule uninitialized with an empty recurrence map.
  * Any other input is parsed, and a parser failure surfaces as a RuntimeException.
  */
 public Schedule(final String pScheduleXML)
 {
  mRecurrenceMap = new HashMap<String, Object>();
  if(pScheduleXML == null || pScheduleXML.trim().equalsIgnoreCase(EMTPY))
  {
   mInitialized = false;
  }
  else
   parse(pScheduleXML);
 }
 
 /**
  * Only this setter and a parsed schedule element with a convertible startTime mark the schedule
  * initialized; setEndTime does not.
  */
 public void setStartTime(long pStartTime)
 {
  mInitialized = true;
  mStartTime = new Date(pStartTime);
 }
 
 public Long getStartTime()
 {
  return getLong(mStartTime);
 }
   
 public void setEndTime(long pEndTime)
 {
  mEndTime = new Date(pEndTime);
 }
 
 public Long getEndTime()
 {
  return getLong(mEndTime);  
 }
 
 private Long getLong(final Date pDate)
 {
  return pDate != null ? Long.valueOf(pDate.getTime()) : null;
 }
 
 public boolean isInitialized()
 {
  return mInitialized;
 }
 
 public void setRecurrenceType(final int pType)
 {
  mRecurrenceMap.put(RECURRENCE_TYPE, Integer.valueOf(pType));
 }
 
 /**
  * A missing RECURRENCE_TYPE entry makes getInt return 0, so the result is NO_RECURRENCE.
  */
 public int getRecurrenceType()
 {
  final int type = getInt(RECURRENCE_TYPE);
  if(type == 0)
   return NO_RECURRENCE;
  else
   return type;
 }
 
 /**
  * The interval is stored as a String and the week of month as an Integer; getInt and
  * getScheduleXml accept either form.
  */
 public void setMonthlyRecurrence(int pInterval, int pWeekOfMonth, final String pDay)
 {
  mRecurrenceMap.clear(); //Clear any previous values
  setRecurrenceType(Schedule.MONTHLY);
  
  mRecurrenceMap.put(INTERVAL, String.valueOf(pInterval));
  mRecurrenceMap.put(WEEK_OF_MONTH, Integer.valueOf(pWeekOfMonth));
  mRecurrenceMap.put(DAY, pDay);
  mRecurrenceMap.remove(DATE);
 }

 public void setYearlyRecurrence(int pMonth, int pDate)
 {
  mRecurrenceMap.clear(); //Clear any previous values
  setRecurrenceType(Schedule.YEARLY);
  
  mRecurrenceMap.put(MONTH, Integer.valueOf(pMonth));
  mRecurrenceMap.put(DATE, Integer.valueOf(pDate));
  mRecurrenceMap.remove(DAY);
  mRecurrenceMap.remove(WEEK_OF_MONTH);
 }

 

 /**
  * A value of zero or less leaves that field as it was. Setting an end clears the occurrence
  * count, so getScheduleXml writes endDate instead of occurrences.
  */
 public void setRecurrenceRange(long pStartTime, long pEndTime)
 {
  if(pStartTime > 0)
   mRangeStart = new Date(pStartTime);
  
  if(pEndTime > 0)
  {
   mRangeEnd = new Date(pEndTime);
   mRangeOccurrence = -1;
  }
 }
 /**
  * Clearing mRangeEnd makes getScheduleXml write the occurrence count for the range.
  */
 public void setRecurrenceOccurrences(long pStartTime, int pOccurrences)
 {
  if(pStartTime > 0)
   mRangeStart = new Date(pStartTime);
  
  mRangeOccurrence = pOccurrences;
  mRangeEnd = null;
 }
  
 public Long getRangeStart()
 {
  return getLong(mRangeStart);
 }
  
 public Long getRangeEnd()
 {
  return getLong(mRangeEnd);
 }
  
 public int getRangeOccurrences()
 {
  return mRangeOccurrence;
 }

 /**
  * Returns a copy, so changes by the caller do not reach this schedule.
  */
 public Map<String, Object> getRecurrenceMap()
 {
  return new HashMap<String, Object>(mRecurrenceMap);
 }
 
 /**
  * Copies the given map, so later changes to the caller's map have no effect here.
  */
 public void setRecurrenceMap(final Map<String, Object> pMap)
 {
  mRecurrenceMap = new HashMap<String, Object>(pMap);
 }
 
 /**
  * Drops seconds and milliseconds in the default time zone, so an instant at 10:15:42.500 local
  * time is written as the epoch milliseconds of 10:15:00.000.
  */
 private String formatForOutput(final Date pDate)
 {
  Calendar calendar = Calendar.getInstance();
  calendar.setTime(pDate);
  
  calendar.set(Calendar.SECOND, 0);
  calendar.set(Calendar.MILLISECOND, 0);
   
  return String.valueOf(calendar.getTime().getTime());
 }
 
 /**
  * Returns an empty string when no start time is set. Recurrence and range elements are written
  * only when the stored type is above 0, so a map without a type yields just the schedule element.
  */
 public String getScheduleXml()
 {
  
   if(mStartTime == null)
   {
    return "";
   }
   
   final StringBuffer xml = new StringBuffer();
   //Handle Schedule tag
   xml.append("<schedule startTime=\"");
   xml.append(formatForOutput(mStartTime));
   xml.append("\"");
   if(mEndTime != null)
   {
       xml.append(" endTime=\"");
       xml.append(formatForOutput(mEndTime));
       xml.append("\"");     
   }
   xml.append(">");
   //Handle Recurrence      
   if(mRecurrenceMap!= null && mRecurrenceMap.size() > 0)
   {

       // A copy is used so RECURRENCE_TYPE can be dropped from the attributes without touching the
       // stored map.
       Map attributesMap = new HashMap();
       attributesMap.putAll(mRecurrenceMap);
       final int rec = getInt(RECURRENCE_TYPE);
       attributesMap.remove(RECURRENCE_TYPE);
       if(rec > 0)
       {
           xml.append("<recurrence>");    
           switch (rec)
           {
            case DAILY : {xml.append("<daily");break;}
            case WEEKLY : {xml.append("<weekly");break;}
            case MONTHLY : {xml.append("<monthly");break;}
            case YEARLY : {xml.append("<yearly");break;}     
           }
           final Object[] attributes = attributesMap.keySet().toArray();
           // Sorting the keys makes the attribute order stable; for a monthly schedule it is day,
           // interval, weekOfMonth.
           Arrays.sort(attributes);
           for(int i=0;i<attributes.length;i++)
               xml.append(" " + attributes[i] +"=\""+ attributesMap.get(attributes[i]) +"\"");
           xml.append("/>");
           xml.append("<range");
           // A range without a start date is written without one.
           if(mRangeStart != null)
            writeAttribute(xml, RANGE_START_TIME, formatForOutput(mRangeStart) + "");
           // An end date takes precedence; otherwise the occurrence count is written, even when it
           // is still -1.
           if(mRangeEnd != null)
           {
            writeAttribute(xml, RANGE_END_TIME, formatForOutput(mRangeEnd) + "");
           }
           else
           {xml.append(" " + RANGE_OCCURRENCES +"=\""+mRangeOccurrence + "\"");}
           xml.append("/>");
           
           xml.append("</recurrence>");
            
       }
   }
    
   xml.append("</schedule>");
   return xml.toString();
 }
 
 private void writeAttribute(final StringBuffer pBuffer, final String pAtt, final String pVal)
 {
  pBuffer.append(" " + pAtt + "=\"" + pVal + "\"");
 }
 
 /**
  * PARSER is static, so this changes the reader class for every Schedule parsed afterwards.
  */
 public static void setParser(String parser)
 {
    PARSER = parser;
 }
 
 private static String PARSER = "org.apache.xerces.parsers.SAXParser";
  
 private void parse(String source)  { 
   try { 
     XMLReader xmlReader = XMLReaderFactory.createXMLReader(PARSER); 

     // Wrapping the input in an xml root lets several top-level elements, such as a bare schedule
     // fragment, be parsed as one document.
     source = "<?xml version=\"1.0\"?><!DOCTYPE xml> <xml>" + source + "</xml>";
     
     StringReader reader = new StringReader(source.toString());
     InputSource inputSource = new InputSource(reader);
     inputSource.setEncoding("UTF-8");

     xmlReader.setContentHandler(this); 
     // The classpath resolver wraps the reader's existing resolver, if any, for resolving external
     // entities.
     xmlReader.setEntityResolver(new ClasspathEntityResolver(xmlReader.getEntityResolver()));
     xmlReader.parse(inputSource); 
   }
   catch(Exception e)
   {
       throw new RuntimeException(e);
   }
 } 

 /**
  * Elements are matched by qualified name, ignoring case. A recurrence element starts a fresh map,
  * so the type element that follows fills only that map, and elements not listed here are ignored.
  */
 public void startElement(String namespaceURI, String localName, String rawName, Attributes atts) throws SAXException 
 {

  if(rawName.equalsIgnoreCase("schedule"))
  {
   handleScheduleAttributes(atts);
  }
  else if(rawName.equalsIgnoreCase("recurrence"))
  {
      mRecurrenceMap = new HashMap<String, Object>();
  }
  else if(rawName.equalsIgnoreCase("daily"))
  {
      mRecurrenceMap.put(RECURRENCE_TYPE, Integer.valueOf(DAILY));
   handleAttributes(atts);
  }
  else if(rawName.equalsIgnoreCase("weekly"))
  {
      mRecurrenceMap.put(RECURRENCE_TYPE, Integer.valueOf(WEEKLY));
   handleAttributes(atts);
  }
  else if(rawName.equalsIgnoreCase("monthly"))
  {
      mRecurrenceMap.put(RECURRENCE_TYPE, Integer.valueOf(MONTHLY));
   handleAttributes(atts);
  }
  else if(rawName.equalsIgnoreCase("yearly"))
  {
      mRecurrenceMap.put(RECURRENCE_TYPE, Integer.valueOf(YEARLY));
   handleAttributes(atts);
  }
  else if(rawName.equalsIgnoreCase("range"))
  {
   handleRangeAttributes(atts);
  }
  
 } 
 
 public void endElement(String namespaceURI, String localName, String rawName) throws SAXException {
    
 } 
 public void characters(char[] ch, int start, int end) throws SAXException { 
    
 } 
 
 
  public void startDocument() throws SAXException { 
     
  } 
  public void endDocument() throws SAXException { 
   
  } 
  public void setDocumentLocator(Locator locator) { 
      
  } 
  public void startPrefixMapping(String prefix, String uri) throws SAXException { 
     
  } 
  public void endPrefixMapping(String prefix) throws SAXException { 
     
  } 
  public void ignorableWhitespace(char[] ch, int start, int end) throws SAXException { 
      
  } 
  public void processingInstruction(String target, String data) throws SAXException { 
     
  } 
  public void skippedEntity(String name) throws SAXException
  {
   
  }

  //PRIVATE METHODS 
  
  private void handleAttributes(Attributes atts)
  {
       for(int i=0;i<atts.getLength();i++)
       {
           // Every attribute is stored as a String under its qualified name, which getInt later
           // parses.
           mRecurrenceMap.put(atts.getQName(i), atts.getValue(i));
       }  
  }
  
  /**
   * startTime is converted first. If any conversion throws, the exception is dropped: mStartTime
   * keeps its old value when startTime fails, endTime is then not read, and mInitialized is not
   * set.
   */
  private void handleScheduleAttributes(Attributes atts)
  {

   try
   {
       String val = atts.getValue(START_TIME);
       mStartTime = new Date(convertDate(val));

       val = atts.getValue(END_TIME);
       if(val != null)
        mEndTime = new Date(convertDate(val));
       
    mInitialized = true;
   }
   catch(Exception e)
   {}   
  }
  
  /**
   * Each range attribute is read on its own, but a failed conversion stops the remaining ones.
   * Unlike the setters, a parsed range can hold both an end date and an occurrence count, and
   * getScheduleXml then writes only the end date.
   */
  private void handleRangeAttributes(Attributes atts)
  {
   try
   {
    String val = atts.getValue(RANGE_START_TIME);
    if(val != null)
     mRangeStart = new Date(convertDate(val));
    
    val = atts.getValue(RANGE_END_TIME);
    if(val != null)
     mRangeEnd = new Date(convertDate(val));
  
    val = atts.getValue(RANGE_OCCURRENCES);
    if(val != null)
     mRangeOccurrence = Integer.parseInt(val);
   }
   catch(Exception e)
   {
    
   }   
  }

  
  /**
   * Tries three readings in order and returns the first that succeeds: plain epoch milliseconds
   * such as "1700000000000", the JDBC timestamp form yyyy-mm-dd hh:mm:ss[.fffffffff], then
   * FieldUtils.getDateFromString. If all three fail, a checked Exception naming the input is
   * thrown.
   */
  private long convertDate(String date) throws Exception
  {
      //Number
      try
      {
          return Long.parseLong(date);
      }
      catch(Exception e){}
      //The sql date format
      try
      { 
          Timestamp stamp = Timestamp.valueOf(date);
          return stamp.getTime();
      }
      catch(Exception e){}
      //FieldUtils format
      try
      { 
          java.util.Date val = FieldUtils.getDateFromString(date);
          return val.getTime();
      }
      catch(Exception e){}
      
      
      throw new Exception("Could not convert " + date + " to a date");
  }
  
  /**
   * A missing key or a value of another type gives 0. A String value that is not an integer throws
   * NumberFormatException.
   */
  private int getInt(final String pKey)
  {
   final Object value = mRecurrenceMap.get(pKey);

   if(value != null)
   {
    if(value instanceof String)
     return Integer.parseInt((String)value);
    else if(value instanceof Integer)
     return ((Integer)value).intValue();
   }
     
   return 0;
  }
  
  public boolean hasRecurrence()
  {
   return getInt(RECURRENCE_TYPE) != NO_RECURRENCE;
  }
 
}
