/*
 * Converts between ISO 8601 timestamp strings and Date values in UTC for the two-way transformer
 * base. Parsing tries the pattern with a literal Z first, then the legacy pattern with a numeric
 * offset. Formatting always writes the literal-Z form, so legacy input comes back in the newer
 * shape.
 */
package com.drasatia.common.util.transformers;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import neo.util.collection.TwoWayTransformer;

import org.apache.commons.lang.StringUtils;

public class StringISO8601DateTimeTransformer extends TwoWayTransformer<String, Date> {

    public static final String SUPPORTED_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static final String LEGACY_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final List<String> SUPPORTED_FORMATS = Arrays.asList(SUPPORTED_FORMAT, LEGACY_FORMAT);

    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    
	public StringISO8601DateTimeTransformer() {
		super(String.class, Date.class);
	}

	@Override
	protected Date fromAtoB(final String pDateString) {
        Date date = null;
		if (StringUtils.isNotBlank(pDateString)) {
            for (String format : SUPPORTED_FORMATS) {
                // A new SimpleDateFormat is made for each attempt, since that class keeps mutable
                // state and is not thread-safe.
                DateFormat dateFormat = new SimpleDateFormat(format);
                dateFormat.setTimeZone(UTC);
                try {
                    // A string ending in +0200 fails the first pattern's literal Z and is read by
                    // the second with the offset applied.
                    date = dateFormat.parse(pDateString);
                } catch (ParseException e) {
                    // try the next format
                    continue;
                }
                break;
            }
            // Reached with null only when every format failed; blank input skips the loop and
            // returns null.
            if (date == null) {
                throw new IllegalArgumentException("could not convert '" + pDateString + "' to ISO8601 date");
            }
		}
		return date;
	}

    @Override
	protected String fromBtoA(Date pDate) {
		DateFormat dateFormat = new SimpleDateFormat(SUPPORTED_FORMAT);
        dateFormat.setTimeZone(UTC);
		return dateFormat.format(pDate);
	}

}
