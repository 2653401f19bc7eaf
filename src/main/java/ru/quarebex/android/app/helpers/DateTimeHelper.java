/*
 * Converts between Unix epoch seconds and java.util.Date, formats dates as text, and measures the
 * time between two dates. The epoch-second methods pass through toDate or toEpochTimeStamp. Every
 * span method starts from getTimeSpanInMilliseconds and converts with TimeUnit, which truncates.
 */
package ru.quarebex.android.app.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateTimeHelper {

    public static Date toDate(long epochTimeStamp) {
        // Date works with milliseconds, so we have to multiply by 1000 to get from seconds to milliseconds.
        return new Date(epochTimeStamp * 1000);
    }

    public static String toString(Date date, String format) {

        // A new formatter is built on each call, using the default locale and time zone. A
        // malformed pattern makes the constructor throw IllegalArgumentException.
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(date);
    }

    public static String toString(long epochTimeStamp, String format) {

        Date date = toDate(epochTimeStamp);
        return toString(date, format);
    }

    // Default date/time format for UI
    public static String toString(long epochTimeStamp) {
        Date date = toDate(epochTimeStamp);
        return toString(date);
    }

    // Default date/time format for UI
    public static String toString(Date date) {

        // react to the local time settings.
        return date.toString();
    }

    public static long toEpochTimeStamp(Date date) {
        // Integer division drops the sub-second part, for example 1,234,567 ms becomes 1234 s. A
        // round trip through toDate therefore loses the milliseconds.
        return date.getTime() / 1000;
    }

    public static long getUtcEpochTimestamp() {
        Date now = utcNow();

        return toEpochTimeStamp(now);
    }

    private static long getTimeSpanInMilliseconds(Date start, Date end) {
        // The result is negative when end is earlier than start, and the unit methods keep that
        // sign.
        return end.getTime() - start.getTime();
    }

    public static long hoursPast(Date start, Date end) {
        // TimeUnit truncates toward zero, so 5,399,999 ms (almost 1.5 h) gives 1, and -5,399,999
        // ms gives -1.
        return TimeUnit.MILLISECONDS.toHours(getTimeSpanInMilliseconds(start, end));
    }

    public static long minutesPast(Date start, Date end) {
        return TimeUnit.MILLISECONDS.toMinutes(getTimeSpanInMilliseconds(start, end));
    }

    public static long secondsPast(Date start, Date end) {
        return TimeUnit.MILLISECONDS.toSeconds(getTimeSpanInMilliseconds(start, end));
    }

    public static long daysPast(Date start, Date end) {
        return TimeUnit.MILLISECONDS.toDays(getTimeSpanInMilliseconds(start, end));
    }

    public static long millisecondsPast(Date start, Date end) {
        return getTimeSpanInMilliseconds(start, end);
    }

    public static Date utcNow() {
        // A Date holds milliseconds since the epoch with no zone, so this is simply the current
        // instant.
        return new Date();
    }
}
