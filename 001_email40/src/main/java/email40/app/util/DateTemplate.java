/*
 * Formats times as text: it fills placeholders such as <dd>, <MMM>, <HH> and <a> in a template,
 * builds GMT time-of-day stamps, and gives the local UTC offset in +hhmm or -hhmm form. formatDate
 * reuses shared static Calendar and Date objects, so calls running at the same time share that
 * state. The AM and PM texts come from a registered service and stay cached in static fields until
 * clearCache is called.
 */
package email40.app.util;

import email40.app.registry.ServiceRegistry;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateTemplate {

    private static String amMarker;
    private static String pmMarker;
    private static Calendar calendar;
    private static Calendar nowCalendar;
    private static Date now;
    private static Date date;
    private static Class lookupClass;

    static {
        amMarker = null;
        pmMarker = null;
        calendar = Calendar.getInstance();
        nowCalendar = Calendar.getInstance();
        now = new Date(System.currentTimeMillis());
        date = new Date();
    }


    /**
     * After this, the next <a> substitution fetches the markers from the service again.
     */
    public static final void clearCache() {
        amMarker = null;
        pmMarker = null;
    }

    /**
     * Replaces only the first occurrence of each placeholder, in a fixed order from month name
     * down to AM/PM, so "<dd>/<dd>" fills only the first one. The exact template "0" is returned
     * untouched. The numbers passed to get are the standard Calendar field numbers, for example 2
     * for the zero-based MONTH and 5 for DAY_OF_MONTH.
     */
    public static String formatDate(long sTemp, String str) {
        int monthNameAt;
        String monthName[];
        int monthPaddedAt, monthAt, dayPaddedAt, dayAt, yearAt, shortYearAt,
            dayNameAt, hourPaddedAt, hourAt, hour12PaddedAt, hour12At, minuteAt, amPmAt;

        if (str.equals("0")) {
            return str;
        }
        date.setTime(sTemp);
        calendar.setTime(date);
        now.setTime(System.currentTimeMillis());
        nowCalendar.setTime(now);
        String template = str;
        if ((monthNameAt = template.indexOf("<MMM>")) >= 0) {
            monthName = new String[] {
                "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug",
                "Sep", "Oct", "Nov", "Dec"
            };
            // MONTH is zero-based, so it indexes the month names directly.
            template = new StringBuffer().append(template.substring(0, monthNameAt)).append(
            monthName[calendar.get(2)]).append(template.substring(monthNameAt + 5)).
            toString();
        }
        if ((monthPaddedAt = template.indexOf("<MM>")) >= 0) {
            // Adds 1 to turn the zero-based MONTH into 1 to 12, padded to two digits, so the third
            // month gives "03".
            int monthNumber = calendar.get(2) + 1;
            String month = monthNumber < 10 ? (new StringBuffer()).append("0").
            append(String.valueOf(monthNumber)).toString() : String.valueOf(monthNumber);
            template = new StringBuffer().append(template.substring(0, monthPaddedAt)).
            append(month).append(template.substring(monthPaddedAt + 4)).toString();
        }
        if ((monthAt = template.indexOf("<M>")) >= 0) {
            int monthNumber = calendar.get(2) + 1;
            template = new StringBuffer().append(template.substring(0, monthAt)).
            append(String.valueOf(monthNumber)).append(template.substring(monthAt + 3)).
            toString();
        }
        if ((dayPaddedAt = template.indexOf("<dd>")) >= 0) {
            String day = calendar.get(5) < 10 ? (new StringBuffer()).
            append("0").
            append(String.valueOf(calendar.get(5))).toString() : String.valueOf(calendar.get(5));
            template = new StringBuffer().append(template.substring(0, dayPaddedAt)).
            append(day).append(template.substring(dayPaddedAt + 4)).toString();
        }
        if ((dayAt = template.indexOf("<d>")) >= 0) {
            template = new StringBuffer().append(template.substring(0, dayAt)).
            append(calendar.get(5)).
            append(template.substring(dayAt + 3)).toString();
        }
        if ((yearAt = template.indexOf("<yyyy>")) >= 0) {
            template = new StringBuffer().append(template.substring(0, yearAt)).
            append(calendar.get(1)).
            append(template.substring(yearAt + 6)).toString();
        }
        if ((shortYearAt = template.indexOf("<yy>")) >= 0) {
            // Keeps everything after the first two digits, so a four-digit year gives its last
            // two.
            String year = String.valueOf(calendar.get(1)).substring(2);
            template = new StringBuffer().append(template.substring(0, shortYearAt)).
            append(year).append(
            template.substring(shortYearAt + 4)).toString();
        }
        if ((dayNameAt = template.indexOf("<EEE>")) >= 0) {
            // Calendar.DAY_OF_WEEK starts at Sunday = 1
            String dayName[] = {
                "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"
            };
            template = new StringBuffer().append(template.substring(0, dayNameAt)).
            append(dayName[calendar.get(7) - 1]).
            append(template.substring(dayNameAt + 5)).toString();
        }
        // Field 11 is HOUR_OF_DAY, 0 to 23, padded to two digits.
        if ((hourPaddedAt = template.indexOf("<HH>")) >= 0) {
            String hour = calendar.get(11) < 10 ? (new StringBuffer()).
            append("0").append(
            String.valueOf(calendar.get(11))).toString() : String.
            valueOf(calendar.get(11));
            template = new StringBuffer().append(template.substring(0, hourPaddedAt)).
            append(hour).append(template.substring(hourPaddedAt + 4)).toString();
        }
        if ((hourAt = template.indexOf("<H>")) >= 0) {
            template = new StringBuffer().append(template.substring(0, hourAt)).
            append(calendar.get(11)).
            append(template.substring(hourAt + 3)).toString();
        }
        if ((hour12PaddedAt = template.indexOf("<hh>")) >= 0) {
            // Field 10 is the 12-hour HOUR, 0 to 11. Zero is shown as "12", and 1 to 9 gain a
            // leading zero, so 3 gives "03".
            String hour = calendar.get(10) == 0 ? "12" : calendar.get(10) < 10 ? (new StringBuffer()).
            append("0").append(
            String.valueOf(calendar.get(10))).toString() : String.
            valueOf(calendar.get(10));
            template = new StringBuffer().append(template.substring(0, hour12PaddedAt)).
            append(hour).append(template.substring(hour12PaddedAt + 4)).toString();
        }
        if ((hour12At = template.indexOf("<h>")) >= 0) {
            String hour = calendar.get(10) == 0 ? "12" : String.
            valueOf(calendar.get(10));
            template = new StringBuffer().append(template.substring(0, hour12At)).
            append(hour).append(template.substring(hour12At + 3)).toString();
        }
        if ((minuteAt = template.indexOf("<mm>")) >= 0) {
            String minute = calendar.get(12) < 10 ? (new StringBuffer()).
            append("0").append(
            String.valueOf(calendar.get(12))).toString() : String.
            valueOf(calendar.get(12));
            template = new StringBuffer().append(template.substring(0, minuteAt)).
            append(minute).append(template.substring(minuteAt + 4)).toString();
        }
        // Field 9 is AM_PM, where 0 means AM. The class lookup and each marker are resolved on
        // first use and stored, so the registry is asked at most once per marker until clearCache.
        if ((amPmAt = template.indexOf("<a>")) >= 0) {
            // AM/PM texts are fetched once from the registered service and cached
            String amPm = null;
            amPm = new StringBuffer().append(template.substring(0, amPmAt)).
            append(calendar.get(9) == 0 ? amMarker != null ? amMarker : (amMarker = ((b) ServiceRegistry.
            getService(lookupClass == null ? lookupClass = classForName(
            "email40.app.util.b") : lookupClass)).getAmText()) : pmMarker != null ? pmMarker : (pmMarker = ((b) ServiceRegistry.
            getService(lookupClass == null ? lookupClass = classForName(
            "email40.app.util.b") : lookupClass)).
            getPmText())).toString();
            // amPm already holds the text before the placeholder, so only the remaining suffix is
            // appended.
            template = new StringBuffer().append(amPm).append(
            template.substring(amPmAt + 3)).toString();
        }
        return template;
    }

    /**
     * Writes the GMT time of day of the millisecond value as HH:mm:ss.SSS and ignores the date, so
     * 3723004 gives "01:02:03.004".
     */
    public static final String formatTimestamp(long l) {
        StringBuffer buffer;
        Calendar calendar1;

        buffer = new StringBuffer();
        calendar1 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar1.setTime(new Date(l));
        buffer.append(padZero(calendar1.get(11), 2));
        buffer.append(":");
        buffer.append(padZero(calendar1.get(12), 2));
        buffer.append(":");
        buffer.append(padZero(calendar1.get(13), 2));
        buffer.append(".");
        buffer.append(padZero(calendar1.get(14), 3));
        return buffer.toString();
    }

    /**
     * Adds leading zeros up to width; values already that long are returned unchanged.
     */
    private static String padZero(int value, int width) {
        String padded;

        padded = Integer.toString(value);
        for (; padded.length() < width; padded = (new StringBuffer()).append(
                "0").append(
                padded).toString()) { }
        return padded;
    }

    /**
     * Splits the raw offset into whole hours and leftover minutes, both truncated toward zero, so
     * +5:30 gives 5 and 30, and -3:30 gives -3 and -30. Then hours*100+minutes gives 530 or -330,
     * printed as "+0530" or "-0330". A zero offset stays "+0000".
     */
    public static String getTimeZoneOffset() {
        int rawOffset, hours, offset;
        String tz;

        tz = "+0000";
        rawOffset = TimeZone.getDefault().getRawOffset();
        hours = rawOffset / 3600000;
        offset = (rawOffset - hours * 3600000) / 60000;
        Calendar nowLocal = Calendar.getInstance();
        // If the zone has daylight time and the offset for the current local moment differs from
        // the raw one, an hour is added. Era 1 is AD, and the last argument is milliseconds into
        // the day.
        if (TimeZone.getDefault().useDaylightTime()
                && TimeZone.getDefault().getOffset(1, nowLocal.get(Calendar.YEAR),
                nowLocal.get(Calendar.MONTH), nowLocal.get(Calendar.DAY_OF_MONTH),
                nowLocal.get(Calendar.DAY_OF_WEEK),
                ((nowLocal.get(Calendar.HOUR_OF_DAY) * 60 + nowLocal.get(Calendar.MINUTE)) * 60
                + nowLocal.get(Calendar.SECOND)) * 1000 + nowLocal.get(Calendar.MILLISECOND))
                != rawOffset) {
            hours++;
        }
        // Magnitudes under 1000 need a leading zero to fill four digits.
        if ((offset = hours * 100 + offset) < 0 && offset > -1000) {
            tz = (new StringBuffer()).append(
                    "-0").append(Math.abs(offset)).
                    toString();
        } else if (offset > 0 && offset < 1000) {
            tz = (new StringBuffer()).append(
                    "+0").append(offset).toString();
        } else if (offset >= 1000) {
            tz = (new StringBuffer()).append(
                    "+").append(offset).toString();
        } else if (offset <= -1000) {
            tz = (new StringBuffer()).append(
                    "-").append(Math.abs(offset)).toString();
        }
        return tz;
    }

    /**
     * Turns a missing class into the unchecked NoClassDefFoundError, so callers need no try block.
     */
    private static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.
                    getMessage());
        }
    }

}
