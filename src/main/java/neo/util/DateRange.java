package neo.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Parses a date with an optional +/- day or hour offset into a start and end time. The field
 * positions come from one of six digit-only patterns.
 */
public class DateRange {
	
	/** The Constant DEFAULT_PATTERN. */
	private static final String DEFAULT_PATTERN = "ddMMyyyy";
	
	/** The Constant VALID_PATTERNS. */
	private static final List<String> VALID_PATTERNS = Arrays.asList(new String[]{DEFAULT_PATTERN
																			, "MMddyyyy"
																			, "ddyyyyMM"
																			, "MMyyyydd"
																			, "yyyyddMM"
																			, "yyyyMMdd"
																			});
	
    /** The m_start time. */
    private Date mStartTime;
	
	/** The m_end time. */
	private Date mEndTime;
	
	/** The m_date index. */
	private int mDateIndex;
	
	/** The m_month index. */
	private int mMonthIndex;
	
	/** The m_year index. */
	private int mYearIndex;
	
	/** The m_pattern. */
	private String mPattern;

	
	/**
	 * Instantiates a new date range.
	 *
	 * @param pDateInterval the date interval
	 * @throws IllegalArgumentException the illegal argument exception
	 */
	public DateRange(String pDateInterval) throws IllegalArgumentException {
		this(pDateInterval, DEFAULT_PATTERN);
	}
	
	/**
	 * Instantiates a new date range.
	 *
	 * @param pDateInterval the date interval
	 * @param pLocale the locale
	 * @throws IllegalArgumentException the illegal argument exception
	 */
	public DateRange(String pDateInterval, Locale pLocale) throws IllegalArgumentException {
		this(pDateInterval, getPattern(pLocale));
	}
	
	
	/**
	 * Instantiates a new date range.
	 *
	 * @param pDateInterval the date interval
	 * @param pPattern the pattern
	 * @throws IllegalArgumentException the illegal argument exception
	 */
	public DateRange(String pDateInterval, String pPattern) throws IllegalArgumentException {
		// Only the six listed patterns are accepted. parsePattern must run before parseMe, because
		// parsing reads the field offsets it computes.
		Validate.isTrue(VALID_PATTERNS.contains(pPattern), "Invalid pattern:", pPattern);
		mPattern = pPattern;
		parsePattern();
		parseMe(pDateInterval);
	}
	    
    /**
     * Gets the start time.
     *
     * @return the start time
     */
    public Date getStartTime(){
        return mStartTime;
    }
    
    /**
     * Gets the end time.
     *
     * @return the end time
     */
    public Date getEndTime(){
        return mEndTime;
    }
    
    /**
     * Parses the date interval into start and end time.
     *
     * @param pDateInterval the date interval
     * @throws IllegalArgumentException the illegal argument exception
     */
    void parseMe(String pDateInterval) throws IllegalArgumentException {
        if (StringUtils.isBlank(pDateInterval)) throw new IllegalArgumentException("empty value not supported");
        pDateInterval = pDateInterval.trim();
        // Ist das das Datum oder das Intervall in der Vergangenheit oder in der Zukunft?
        Pattern pattern = Pattern.compile("(.*[0-9]+.*)[^0-9]([+-].*)");
        Matcher matcher = pattern.matcher(pDateInterval);
        String[] dates;
        if (matcher.matches()) dates = new String[]{matcher.group(1), matcher.group(2)};
        else dates = pDateInterval.split(" ", 2);
        String dateString, intervalString;
        if (dates.length == 1) {
            if (isInterval(dates[0])) {
                //Date-String is empty.
                dateString = "";
                intervalString = dates[0]; //first is interval
            } else {
                dateString = dates[0]; //first is date
                intervalString = "+0"; //today
            }
        } else {
            if (isInterval(dates[0])) {
                dateString = dates[1];
                intervalString = dates[0];
            } else if (isInterval(dates[1])) {
                dateString = dates[0];
                intervalString = dates[1];
            } else {
                //no interval
                dateString = dates[0]+" "+dates[1];
                intervalString = "+0"; //append today
            }
        }
        // handleInterval shifts and truncates this same calendar, so the parsed date is the
        // reference day for the offset.
        Calendar currentTime = parseDateString(dateString);
        Date[] parsedDates = handleInterval(intervalString, currentTime);
        mStartTime = parsedDates[0];
        mEndTime = parsedDates[1];
    }


    /**
     * Checks if is interval.
     *
     * @param pInterval the interval
     * @return true, if is interval
     */
    boolean isInterval(String pInterval) {
        // A part counts as an interval only if it starts with + or - after trimming.
        return pInterval.trim().indexOf("-")==0 || pInterval.trim().indexOf("+") == 0;
    }


	/**
	 * In relative zu "currentTime" wird das Datum berechnet.
	 * 
	 * @param pInterval der Interval
	 * @param pCalendar "heute"
	 * @return der interval als array Date[] left=startDate, right==endDate
	 */
	Date[] handleInterval(String pInterval, Calendar pCalendar) {
	    //pInterval format: [+|-]([0-9]|...)[d|h]
	    //d = days  h=hours
        pInterval = pInterval.trim();
        Date[] dates = new Date[2];
        
        char firstChar = pInterval.charAt(0);
        // A trailing 'h' means hours. Any other ending, with or without 'd', means days.
        char lastChar = pInterval.charAt(pInterval.length()-1);
        int negative = firstChar == '-' ? -1 : 1;        
        pInterval = pInterval.substring(1,pInterval.length()).trim();
        // Drops the unit letter and keeps the digits. "12h" becomes "12" and "0" becomes "00".
        // With no digits left, as in "+d", parseInt throws NumberFormatException.
        pInterval = washDate(pInterval);
        
        Date dateOne, dateTwo;
        
        // Hour offsets keep the time of day of the reference moment. Only this branch can give an
        // end before the start; the swap below corrects that.
        if (lastChar=='h'){
            dateOne = pCalendar.getTime();
            pCalendar.add(Calendar.HOUR_OF_DAY, (Integer.parseInt(pInterval)*negative));
            dateTwo = pCalendar.getTime();
        } else {
        	//Interval, wenn negative ist
        	if (negative < 0){
        		// Negative day offsets move the reference back n days, then run forward like a
        		// positive offset. -3 on the 10th covers the 7th through the 10th.
        		pCalendar.add(Calendar.DAY_OF_MONTH, (Integer.parseInt(pInterval)*negative));
        		negative *= -1;
        	}
        	pCalendar.set(Calendar.HOUR_OF_DAY,0);
        	pCalendar.set(Calendar.MINUTE,0);
        	pCalendar.set(Calendar.SECOND,0);
        	pCalendar.set(Calendar.MILLISECOND,0);
        	// Start is midnight. The end is n+1 days later minus 1 ms. +3 on the 10th ends at 13th
        	// 23:59:59.999, and +0 covers the single day.
        	dateOne = pCalendar.getTime();
        	//+1
        	pCalendar.add(Calendar.DAY_OF_MONTH, (Integer.parseInt(pInterval)*negative)+1);
        	//-1
        	pCalendar.add(Calendar.MILLISECOND, -1);
        	dateTwo = pCalendar.getTime();
        }
        
        //in Millisekunden startDate ist früher als endDate
        if (dateOne.before(dateTwo)){
            // Orders the pair so index 0 is always the earlier time. Equal times take the other
            // branch with the same result.
            dates[0] = dateOne; //first startDate
            dates[1] = dateTwo; //last endDate
        } else {
            dates[1] = dateOne; //second
            dates[0] = dateTwo; //first
        }
        
        return dates;
    }
	
	/**
	 * Hier wird eine Datum geparsed.
	 * 
	 * @param pDate das eigentliche Date-String
	 * @return das Datum als Calendar-Objekt
	 */
	private Calendar parseDateString(String pDate) {
	    // Separators are removed and each digit run is padded. "21.3.2007" becomes "21032007".
	    pDate = washDate(pDate);
		Calendar currentTime = getCurrentTime();
		// An empty date means now, including the current time of day.
		if (pDate.length()==0) return currentTime;
		// Only a lone zero is rejected here; "0" was padded to "00".
		if (pDate.equals("00")) throw new IllegalArgumentException("Invalid date '0'");
		// Default Heute
		int date  = currentTime.get(Calendar.DAY_OF_MONTH);
		int month  = currentTime.get(Calendar.MONTH);
		int year  = currentTime.get(Calendar.YEAR);
		// ddMMYYYY
		if (pDate.length()==2){
			// Two digits give the day of the current month, four give day and month in the current
			// year, and eight give the full date. Any other length, such as six, is rejected.
			date = Integer.parseInt(pDate);
		} else if (pDate.length()==4){
			// ddMM, MMdd, MMYY, YYMM
			if (mYearIndex>mDateIndex)date = Integer.parseInt(pDate.substring(mDateIndex, mDateIndex + 2));
			else date = Integer.parseInt(pDate.substring(mDateIndex-4, mDateIndex-4+2));
			// The offsets refer to the 8-character pattern. When the year precedes a field, 4 is
			// subtracted to skip it. For yyyyMMdd, "0321" reads month from 0 and day from 2.
			if (mYearIndex>mMonthIndex)month = Integer.parseInt(pDate.substring(mMonthIndex, mMonthIndex + 2))-1;
			else month = Integer.parseInt(pDate.substring(mMonthIndex-4, mMonthIndex-4+2))-1;
		} else if (pDate.length()==8){
			date = Integer.parseInt(pDate.substring(mDateIndex, mDateIndex + 2));
			month = Integer.parseInt(pDate.substring(mMonthIndex, mMonthIndex + 2))-1;
			year = Integer.parseInt(pDate.substring(mYearIndex, mYearIndex + 4));
		} else throw new IllegalArgumentException("Wrong date format:"+pDate);
		// Kalendar fehlerhaft?
		if (month < 0 || month > 11 || date < 1
				|| ((month == Calendar.APRIL || month == Calendar.JUNE || month==Calendar.SEPTEMBER || month==Calendar.NOVEMBER) && date>30)
				|| date>31
				|| (month ==Calendar.FEBRUARY && date>((year % 4 == 0) ? 29 : 28))
				) throw new IllegalArgumentException(pDate+" is an illegal date");
		// Validation checks: month 0..11; day at least 1, at most 30 for April, June, September and November,
		// at most 31 otherwise; February allows 29 whenever year % 4 == 0.
		currentTime.set(Calendar.DAY_OF_MONTH, date);
		currentTime.set(Calendar.MONTH, month);
		currentTime.set(Calendar.YEAR, year);
		return currentTime;
	}
	
    /**
     * Keeps only the digits, padding each group of digits to an even length.
     *
     * @param pDate the date
     * @return the string
     */
    private String washDate(String pDate) {
        // Every non-digit is dropped and each digit run is padded to even length. "3.12.07"
        // becomes "031207".
        StringBuilder date = new StringBuilder(pDate.length());
        StringBuilder word = new StringBuilder(4);
        for (int i=0;i<pDate.length();i++){
            char ch = pDate.charAt(i);
            if (Character.isDigit(ch)) word.append(ch);
            else {
                ensureLeadingZero(word);
                date.append(word);
                word.setLength(0);
            }
        }
        ensureLeadingZero(word);
        date.append(word);
        return date.toString();
    }

    /**
     * Ensure leading zero.
     *
     * @param pWord the word
     */
    private void ensureLeadingZero(StringBuilder pWord) {
        // "7" becomes "07" and "123" becomes "0123". Even-length runs stay as they are.
        if (pWord.length() % 2 == 1)pWord.insert(0, '0');
    }


	/**
	 * @return Calendar-Object, mit der aktuellen Zeit
	 */
	Calendar getCurrentTime(){
		// Every default (today, the current month and year) comes from this single call.
		return Calendar.getInstance();
	}
	
	/**
	 * Pattern wird analysiert.
	 */
	void parsePattern(){
		// Formats 21 March 2007 with the pattern. The groups 21, 03 and 2007 never overlap in any
		// valid pattern, so indexOf yields each field's offset. yyyyMMdd gives year 0, month 4,
		// day 6.
		Calendar testDate = Calendar.getInstance(Locale.US);
		testDate.set(Calendar.DAY_OF_MONTH, 21);//dd
		testDate.set(Calendar.MONTH, Calendar.MARCH); //MM
		testDate.set(Calendar.YEAR, 2007); //yyyy 
		DateFormat dateFormat = new SimpleDateFormat(mPattern,Locale.US);
		String formattedDate = dateFormat.format(testDate.getTime());
		mDateIndex = formattedDate.indexOf("21");
		mMonthIndex = formattedDate.indexOf("03");
		mYearIndex = formattedDate.indexOf("2007");
	}

	/**
	 * Liefert "ddMMyyyy", "MMddyyyy", "ddyyyyMM", "MMyyyydd", "yyyyddMM" oder "yyyyMMdd" zurück.
	 * 
	 * @param pLocale z.B. Locale.UK
	 * @return das DateFormat als String
	 */
	public static String getPattern(Locale pLocale){
		Validate.notNull(pLocale,"Locale may not be null");
		Calendar calendar = Calendar.getInstance(pLocale);
		calendar.set(Calendar.DAY_OF_MONTH, 21);
		calendar.set(Calendar.MONTH, Calendar.MARCH);
		calendar.set(Calendar.YEAR, 2007);
		Date date = calendar.getTime();
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, pLocale);
		String dateString = dateFormat.format(date);
		// Maps the locale's short date back to letters. A short form "3/21/07" becomes "32107",
		// then "MMddyyyy". Results that are not among the six patterns fall back to ddMMyyyy.
		dateString = dateString.replaceAll("\\D", "");
		dateString = dateString.replaceAll("21", "dd");
		dateString = dateString.replaceAll("0?3", "MM");
		dateString = dateString.replaceAll("((20)?0)?7", "yyyy");
		return VALID_PATTERNS.contains(dateString) ? dateString : DEFAULT_PATTERN;
	}	
}
