/* Stand-in for the salary base platform's date utilities. */
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Date formatting and parsing. */
public final class SWCDateTimeUtils {

    private SWCDateTimeUtils() {
    }

    /** The date in the pattern; null for a null date. */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** Parses "yyyy-MM-dd". */
    public static Date parseDate(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }
}
