package neo.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * DateRange2 - a date range string parser. It allows free-form input of date
 * ranges and generates two dates, a start and an end date.
 * <p>
 * The constructor receives the range in form of a string and parses it with {@link #parse()}. The results are stored
 * in getStartTime()/getEndTime().
 * <p>
 * Attention: While the parsing itself of the date string does not depend on locales, dates are related to a calendar.
 * Therefore the results depend on the time zone. This is not a bug of the implementation but a common characteristic
 * of processing date values.
 * <p>
 * An offset may precede or follow the date string, separated by a space. It begins with a plus or minus sign followed
 * by a number.
 */
public class DateRange2 {
    /**
     * Locale used when none is given. It only decides the day/month order and month-name parsing.
     */
    private static final Locale DEFAULT_LOCALE = new Locale("en", "GB");
    private final Locale mLocale;
    private final String mDateInterval;
    private Date mStartTime;
    private Date mEndTime;

    static final DateFormat expectation;
    static {
	try {
	    expectation = new SimpleDateFormat("yyyy-MM-dd");
	} catch (Exception e) {
	    // Should, can, will never happen
	    throw new RuntimeException(e);
	}
    }

    public DateRange2(String pDateInterval) throws IllegalArgumentException, ParseException {
	this(pDateInterval, DEFAULT_LOCALE);
    }

    public DateRange2(String pDateInterval, Locale pLocale) throws IllegalArgumentException, ParseException {
	mDateInterval = pDateInterval;
	mLocale = pLocale;
	// Parsing runs in the constructor, so the getters are filled once construction succeeds.
	parse();
    }

    /**
     * Gets the start time.
     *
     * @return the start time
     */
    public Date getStartTime() {
	return mStartTime;
    }

    /**
     * Gets the end time.
     *
     * @return the end time
     */
    public Date getEndTime() {
	return mEndTime;
    }

    long getCurrentTime() {
	return System.currentTimeMillis();
    }

    /**
     * Performs the parsing of the date interval and fills the start and end times.
     *
     * @return 0
     * @throws ParseException if a date part cannot be parsed
     */
    public int parse() throws ParseException {
	// Always returns 0; the results are written to mStartTime and mEndTime.
	// The shared format is copied, since a SimpleDateFormat is not safe for concurrent use.
	DateFormat expectation = (DateFormat) DateRange2.expectation.clone();
	Locale locale = mLocale;
	String value = mDateInterval;

	Calendar current = Calendar.getInstance();
	current.setTime(new Date(this.getCurrentTime()));
	/** Order of day, month and year in the locale's date pattern */
	String dmy = "dMy";

	/** Offset of end date to start date */
	int add = 0;
	String[] splitvalue;

	/**
	 * Cut off the offset from front or back. It is always separated by space from the date portion.
	 */
	splitvalue = value.trim().split(" ");
	// The offset is recognised only as the first or last space-separated token. An input of just
	// "+3" leaves an empty date.
	int split_pos_last = splitvalue.length - 1;
	if (splitvalue[0].startsWith("+") || splitvalue[0].startsWith("-")) {
	    // A leading '+' is cut off before parseInt; a '-' stays and makes the value negative.
	    add = Integer.parseInt(splitvalue[0].startsWith("+") ? splitvalue[0].substring(1) : splitvalue[0]);
	    // The token is blanked, not removed. The resulting leading or trailing space is cleared by
	    // the separator cleanup below.
	    splitvalue[0] = "";
	    value = combine(splitvalue, " ");
	} else if (splitvalue[split_pos_last].startsWith("+") || splitvalue[split_pos_last].startsWith("-")) {
	    add = Integer.parseInt(splitvalue[split_pos_last].startsWith("+") ? splitvalue[split_pos_last].substring(1)
		    : splitvalue[split_pos_last]);
	    splitvalue[split_pos_last] = "";
	    value = combine(splitvalue, " ");
	}

	/**
	 * Determine the Date-Pattern in the selected Locale. It starts from the short format and falls back to the
	 * medium format if d or M is missing.
	 * 
	 * The positions are sorted to get the order of d, M and y.
	 */
	SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale);
	// Falls back to the MEDIUM style when the SHORT pattern lacks d or M.
	String sdf_pattern = df.toPattern();
	if (sdf_pattern.indexOf("d") == -1 || sdf_pattern.indexOf("M") == -1) {
	    df = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
	    sdf_pattern = df.toPattern();
	}
	if (sdf_pattern.indexOf("d") == -1 || sdf_pattern.indexOf("M") == -1)
	    dmy = "dMy";
	else {
	    // Sorting the first positions of d, M and y gives their order. "dd/MM/yy" gives "dMy" and
	    // "M/d/yy" gives "Mdy".
	    int[] pos = { sdf_pattern.indexOf("d"), sdf_pattern.indexOf("M"), sdf_pattern.indexOf("y") };
	    java.util.Arrays.sort(pos);
	    dmy = "" + sdf_pattern.charAt(pos[0]) + sdf_pattern.charAt(pos[1]) + sdf_pattern.charAt(pos[2]);
	}

	/**
	 * Split the date by anything (very rough). Bundles of separators count as single separator.
	 */
	value = value.replaceAll("[., :;/|']+", "-");
	// Strips the separator at either end so split yields no empty first or last part.
	value = value.replaceAll("^-", "");
	value = value.replaceAll("-$", "");
	splitvalue = value.split("-");
	/**
	 * Make sure single digits get a leading zero.
	 */
	for (int i = 0; i < splitvalue.length; i++) {
	    // Only 1-9 are padded, so a lone "0" stays one digit. "3.4" becomes "03-04".
	    if (splitvalue[i].matches("[1-9]"))
		splitvalue[i] = "0" + splitvalue[i];
	    value = combine(splitvalue, "-");
	    splitvalue = value.split("-");
	}
	// No date part means today. The range starts at the current time of day, not at midnight.
	if (value.length() == 0) {
	    /**
	     * Empty equals offset with current day.
	     */
	    return range(current.getTime(), Calendar.DAY_OF_MONTH, add);
	}
	if (splitvalue.length == 1) {
	    /** Try to parse the month string alone, by multiplying the pattern in various length */
	    if (!splitvalue[0].matches("[0-9]*")) {
		// A non-numeric single token is tried as a month name in the current year.
		Date dat = tryToFindMonth(String.valueOf(current.get(Calendar.YEAR)), splitvalue[0], df);
		if (dat != null)
		    return range(dat, Calendar.MONTH, add);
	    }
	    if (splitvalue[0].matches("[0-9][0-9]?")) {
		// One or two digits give a day of the current month, built as "yyyy-MM-" plus the day.
		value = expectation.format(current.getTime()).substring(0, 8);
		return range(expectation.parse(value + splitvalue[0]), Calendar.DAY_OF_MONTH, add);
	    }
	    // Values from 1901 to 2098 are whole years. Other four-digit values become two pairs, e.g.
	    // "2103" becomes "21-03".
	    if (splitvalue[0].matches("[0-9][0-9][0-9][0-9]")) {
		/*
		 * if the value really looks like a year
		 */
		if (Integer.parseInt(splitvalue[0]) < 2099 && Integer.parseInt(splitvalue[0]) > 1900)
		    return range(expectation.parse(splitvalue[0] + "-01-01"), Calendar.YEAR, add);
		value = splitvalue[0].substring(0, 2) + "-" + splitvalue[0].substring(2, 4);
		splitvalue = value.split("-");
	    }
	    // Six digits become three pairs, e.g. "210307" becomes "21-03-07".
	    if (splitvalue[0].matches("[0-9][0-9][0-9][0-9][0-9][0-9]")) {
		value = splitvalue[0].substring(0, 2) + "-" + splitvalue[0].substring(2, 4) + "-"
			+ splitvalue[0].substring(4, 6);
		splitvalue = value.split("-");
	    }
	    // The day-first form with a 19xx/20xx year at the end is checked before the year-first
	    // form. An input matching both is read with the year last.
	    if ((splitvalue[0].matches("[0-3][0-9][0-3][0-9]19[4-9][0-9]") || splitvalue[0]
		    .matches("[0-3][0-9][0-3][0-9]20[0-9][0-9]"))) {
		value = splitvalue[0].substring(0, 2) + "-" + splitvalue[0].substring(2, 4) + "-"
			+ splitvalue[0].substring(4, 8);
		splitvalue = value.split("-");
	    }
	    if ((splitvalue[0].matches("19[4-9][0-9][0-1][0-9][0-3][0-9]") || splitvalue[0]
		    .matches("20[0-9][0-9][0-1][0-9][0-3][0-9]"))) {
		value = splitvalue[0].substring(0, 4) + "-" + splitvalue[0].substring(4, 6) + "-"
			+ splitvalue[0].substring(6, 8);
		splitvalue = value.split("-");
	    }
	    // Any other eight digits keep only the first six as three pairs; the last two are dropped.
	    if (splitvalue[0].matches("[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]")) {
		value = splitvalue[0].substring(0, 2) + "-" + splitvalue[0].substring(2, 4) + "-"
			+ splitvalue[0].substring(4, 6);
		splitvalue = value.split("-");
	    }
	}
	/**
	 * The year defaults to the current one.
	 */
	String year = String.valueOf(current.get(Calendar.YEAR));
	/**
	 * Look for a four-digit year among three date portions and remove it.
	 */
	if (splitvalue.length == 3 && value.matches("(.*-)?[0-9][0-9][0-9][0-9](-.*)?")) {
	    // If several parts have four digits, the last one is taken as the year.
	    int founddate = -1;
	    for (int i = 0; i < 3; i++) {
		if (splitvalue[i].matches("[0-9][0-9][0-9][0-9]"))
		    founddate = i;
	    }
	    // A leading year implies year-month-day order for the two remaining parts.
	    if (founddate == 0)
		dmy = "yMd";
	    String[] splitvalue2 = new String[2];
	    year = splitvalue[founddate];
	    if (founddate == 0) {
		splitvalue2[0] = splitvalue[1];
		splitvalue2[1] = splitvalue[2];
	    } else if (founddate == 1) {
		splitvalue2[0] = splitvalue[0];
		splitvalue2[1] = splitvalue[2];
	    } else if (founddate == 2) {
		splitvalue2[0] = splitvalue[0];
		splitvalue2[1] = splitvalue[1];
	    }
	    splitvalue = splitvalue2;
	    value = splitvalue2[0] + "-" + splitvalue2[1];
	}
	if (splitvalue.length == 2) {
	    if (value.matches(".*[0-9][0-9][0-9][0-9].*")) {
		/**
		 * try the year and month combination: look for the year in one of the values
		 */
		String month;
		if (splitvalue[1].matches("[0-9][0-9][0-9][0-9]")) {
		    year = splitvalue[1];
		    month = splitvalue[0];
		} else {
		    year = splitvalue[0];
		    month = splitvalue[1];
		}
		Date dat = tryToFindMonth(year, month, df);
		if (dat != null)
		    return range(dat, Calendar.MONTH, add);
	    }
	    // Two numbers follow the locale's day/month order. For "2007-03-21" the order is yMd, so
	    // "03-21-2007" is parsed with "MM-dd-yyyy".
	    if (value.matches("[0-9]+-[0-9]+")) {
		StringBuffer sb = new StringBuffer();
		/* build the day/month pattern in locale order, then append the year */
		String dm = dmy.replace("y", "");
		sb.append(dm.charAt(0));
		sb.append(dm.charAt(0));
		sb.append('-');
		sb.append(dm.charAt(1));
		sb.append(dm.charAt(1));
		df.applyPattern(sb + "-yyyy");
		value += "-" + year;
		return range(df_parse(df, value), Calendar.DAY_OF_MONTH, add);
	    }
	    String date;
	    String month;
	    // With a month name, the part of one or two digits is the day.
	    if (splitvalue[1].matches("[0-9][0-9]?")) {
		date = splitvalue[1];
		month = splitvalue[0];
	    } else {
		date = splitvalue[0];
		month = splitvalue[1];
	    }
	    String monthpattern = "MMMM";
	    // Tries the full month name first, then a 3-letter pattern with the name cut to its first
	    // three letters.
	    for (int km = 0; km < 2; km++) {
		df.applyPattern("yyyy-" + monthpattern + "-dd");
		try {
		    Date dat = df_parse(df, year + "-" + (km == 1 && month.length() > 3 ? month.substring(0, 3) : month)
			    + "-" + date);
		    if (dat != null)
			return range(dat, Calendar.DAY_OF_MONTH, add);
		} catch (ParseException e) {
		}
		monthpattern = monthpattern.substring(1);
	    }
	}

	// The guessing below needs three date portions.
	if (splitvalue.length < 3)
	    throw new ParseException("Cannot parse the date range '" + mDateInterval + "'", 0);
	/**
	 * Guess the order of the date portions from their content, falling back to the locale's order.
	 */
	String bestpattern = null;
	// The first rule that applies wins. A name first means month-day-year, and a name in the
	// middle keeps the locale order only for dMy or yMd.
	if (bestpattern == null && splitvalue[0].matches("[^0-9]+"))
	    bestpattern = "Mdy";
	if (bestpattern == null && splitvalue[1].matches("[^0-9]+") && (dmy.equals("dMy") || dmy.equals("yMd")))
	    bestpattern = dmy;
	if (bestpattern == null && splitvalue[2].matches("[^0-9]+"))
	    bestpattern = "ydM";
	// Values 40-99 cannot be a day or month, so they are taken as a two-digit year.
	if (bestpattern == null && splitvalue[0].matches("[4-9][0-9]"))
	    bestpattern = "yMd";
	if (bestpattern == null && splitvalue[2].matches("[4-9][0-9]"))
	    bestpattern = dmy.replace("y", "") + "y";
	if (bestpattern == null)
	    bestpattern = dmy;

	// Also collapses runs of dashes left by joining.
	value = value.replaceAll("[-., :;/|']+", "-");
	/**
	 * Try the pattern with growing month lengths.
	 */
	for (int intelligence = 0; intelligence < 3; intelligence++) {
	    String pattern = "";
	    for (int stupidity = 0; stupidity < bestpattern.length(); stupidity++) {
		pattern += bestpattern.charAt(stupidity);
		if (bestpattern.charAt(stupidity) == 'd' || bestpattern.charAt(stupidity) == 'y')
		    /** The Dates are expected to be two digits: "dd.MM.yy" */
		    pattern += bestpattern.charAt(stupidity);
		if (bestpattern.charAt(stupidity) == 'M')
		    for (int k = 0; k < intelligence; k++)
			pattern += bestpattern.charAt(stupidity);
		if (stupidity < bestpattern.length() - 1)
		    pattern += '-';
	    }
	    // The month field grows from M to MM to MMM. For dMy the patterns are "dd-M-yy",
	    // "dd-MM-yy" and "dd-MMM-yy".
	    df.applyPattern(pattern.toString());

	    try {
		return range(df_parse(df, value), Calendar.DAY_OF_MONTH, add);
	    } catch (ParseException e) {
	    }
	}
	/** Give up */
	throw new ParseException("Cannot parse the date range '" + mDateInterval + "'", 0);
    }

    /*
     * Tries to parse the month as the first day of that month in the given year, using month patterns of
     * decreasing length, also with the first three letters of the month.
     */
    private Date tryToFindMonth(String year, String month, SimpleDateFormat df) {
	// Overwrites df's pattern. Callers apply their own pattern again before parsing with df.
	String monthpattern = "MMMM";
	for (int km = 0; km < 4; km++) {
	    // The cut runs before first use, so the patterns tried are MMM, MM, M and an empty month
	    // field.
	    monthpattern = monthpattern.substring(1);
	    df.applyPattern("yyyy-" + monthpattern + "-dd");
	    try {
		Date dat = df_parse(df, year + "-" + month + "-" + "01");
		if (dat != null)
		    return dat;
	    } catch (ParseException e) {
	    }
	    /** repeat the exercise with short form of month */
	    if (month.length() <= 3 || monthpattern.length() < 3)
		continue;
	    try {
		Date dat = df_parse(df, year + "-" + month.substring(0, 3) + "-" + "01");
		if (dat != null)
		    return dat;
	    } catch (ParseException e) {
	    }
	}
	return null;
    }

    /** Negative ranges end after the given date, positive ranges start at it. */
    private int range(Date date, int field, int add) {
	int offset = add == 0 ? 1 : add < 0 ? add - 1 : add + 1;

	Calendar c = Calendar.getInstance();

	// add >= 0 covers add+1 units from the date. Day 21 with add 2 ends on day 24 at the same
	// time.
	if (add >= 0) {
	    /* regular inclusive range */
	    mStartTime = date;
	    c.setTime(date);
	    c.add(field, add + 1);
	    mEndTime = c.getTime();
	} else {
	    /* use "exclusive" end date */
	    c.setTime(date);
	    // Negative offsets start add units earlier and end one unit after the date. Day 21 with -2
	    // gives day 19 to day 22.
	    c.add(field, +add);
	    mStartTime = c.getTime();
	    c.setTime(date);
	    c.add(field, +1);
	    mEndTime = c.getTime();
	}
	return 0;
    }

    /**
     * Combine the elements of a string array to a single string, as seperate by the seperator. An Array of 4 elements
     * { "a","b,","c","d" } with seperator "-" results in "a-b,-c-d". This function is the counterpart to String.split.
     *
     * @param arr
     *            the array of strings
     * @param sep
     *            the seperator string to use
     * @return the combined String
     */
    static String combine(String[] arr, String sep) {
	int len = arr.length;

	// An empty array gives null, not an empty string. Empty elements still get separators.
	if (len == 0)
	    return null;

	StringBuffer buf = new StringBuffer();
	buf.append(arr[0]);
	for (int i = 1; i < len; i++)
	    buf.append(sep).append(arr[i]);

	return buf.toString();
    }

    /* Wrapper for SimpleDateFormat.parse. */
    static Date df_parse(SimpleDateFormat df, String s) throws ParseException {
	// DateFormat.parse(String) may ignore text after a successful match, so a pattern can match
	// just a prefix.
	return df.parse(s);
    }
}
