/*
 * Helpers for schedule handling: reading a maximum occurrence count from a text setting, and
 * splitting a date-time into date and time parts or joining them again. The static methods share
 * no state, and each new Calendar uses the default time zone.
 */
package neo.util.article;

import java.util.Calendar;
import java.util.Date;

@Deprecated
public class ScheduleUtil 
{
    public ScheduleUtil()
    {
    }
    
    /**
     * Empty or blank input gives 100. An integer is used as given, with zero or negatives raised
     * to 1 ("250" gives 250, "-3" gives 1). Other text is read as a flag: "yes" gives 100, "no"
     * gives 1.
     */
    public static int getScheduleMaxOccurenceCount(String param)
    {
        int maxOccurence = 100;
        
        if(!isEmpty(param))
        {
            try
            {
                maxOccurence = Integer.parseInt(param);
                if(maxOccurence<=0)
                {
                    maxOccurence = 1;
                }
            }
            catch (Exception ex)
            {
                boolean allow = getBoolean(param, true);
                if (allow)
                {
                    maxOccurence = 100;
                }
                else
                {
                    maxOccurence = 1;
                }
            }

            
        }
        
        return maxOccurence;
    }
    
    /**
     * Whitespace-only text counts as empty.
     */
    private static boolean isEmpty(String value)
    {
        if(value==null)
        {
            return true;
        }

        value = value.trim();
        if(value.equals(""))
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Only the listed words count as true, ignoring case; any other non-empty text is false.
     */
    private static boolean getBoolean(String value, boolean defaultValue)
    {
        if(isEmpty(value))
        {
            return defaultValue;
        }
        if(value.equalsIgnoreCase("true")) { return true; }
        if(value.equalsIgnoreCase("yes")) { return true; }
        if(value.equalsIgnoreCase("on")) { return true; }
        if(value.equalsIgnoreCase("active")) { return true; }
        if(value.equalsIgnoreCase("1")) { return true; }
        
        return false;
    }
    
    /**
     * Copies year, month and day onto a calendar set to the epoch instant, so the other fields
     * keep that instant's local values.
     */
    public static Date getDatePart(Date pDateTime)
    {
        if(pDateTime == null)
        {
            return null;
        }
        
        Calendar calendar = Calendar.getInstance();
        
        calendar.setTimeInMillis(0); 
        
        Calendar newCalendar = Calendar.getInstance();
        newCalendar.setTime(pDateTime);
        
        calendar.set(Calendar.YEAR, newCalendar.get(Calendar.YEAR));
        calendar.set(calendar.MONTH, newCalendar.get(newCalendar.MONTH));
        calendar.set(calendar.DATE, newCalendar.get(newCalendar.DATE));
       
        return calendar.getTime();
    }
    
    /**
     * Copies hour, minute, second and millisecond onto a calendar set to the epoch instant, so
     * year, month and day keep that instant's local values.
     */
    public static Date getTimePart(Date pDateTime)
    {
        if(pDateTime == null)
        {
            return null;
        }
        
        Calendar calendar = Calendar.getInstance();
        
        calendar.setTimeInMillis(0); 
        
        Calendar newCalendar = Calendar.getInstance();
        newCalendar.setTime(pDateTime);
        
        calendar.set(Calendar.HOUR_OF_DAY, newCalendar.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, newCalendar.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, newCalendar.get(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, newCalendar.get(Calendar.MILLISECOND));
       
        return calendar.getTime();        
    }
    
    public static Date getDateTime(Date pDatePart, Date pTimePart)
    {
        //Missing parts default to the current date/time
        pDatePart = getDatePart(pDatePart == null ? new Date() : pDatePart);
        pTimePart = getTimePart(pTimePart == null ? new Date() : pTimePart);
        
        // The two parts are joined by adding their epoch millisecond values.
        return new Date(pDatePart.getTime() + pTimePart.getTime()); 
    }
    
}
