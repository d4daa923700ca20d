package com.ixravio.ion.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Turns stored date-time strings into text formatted for the device's locale and settings.
 */
public final class TimeCalculator {

    /**
     * The format of the stored date-time strings, such as the build date of AppUtils.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Prevent public instantiation
     */
    private TimeCalculator() {
    }

    /**
     * Formats a date-time string of the form yyyy-MM-dd'T'HH:mm:ssZ (for example
     * "2024-02-03T14:05:09+0100") with the device's date format, and time format when asked.
     *
     * @param context     used to read the user's date and time format settings.
     * @param dateTime    the date-time string to format.
     * @param includeTime whether the time of day follows the date.
     * @return the formatted date, or date and time.
     * @throws DateTimeException if the string is null, empty or not of the expected form.
     */
    public static String getDateTimeString(final Context context, final String dateTime, final boolean includeTime)
            throws DateTimeException {
        // Checked first, so callers get a DateTimeException rather than a ParseException or
        // NullPointerException.
        if (dateTime == null || dateTime.isEmpty()) {
            throw new DateTimeException("No date-time to format");
        }

        // Parsed with the default locale, the locale AppUtils formats the build date with.
        final SimpleDateFormat parser = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
        // Strict parsing: "2024-02-30T10:00:00+0000" fails instead of rolling over to 1 March.
        parser.setLenient(false);
        final Date date;
        try {
            // Text after a full match is ignored, so "2024-02-03T14:05:09+0100xyz" still parses.
            date = parser.parse(dateTime);
        } catch (ParseException e) {
            throw new DateTimeException("Could not parse date-time \"" + dateTime + "\"", e);
        }

        // Shown in the device's time zone: "2024-02-03T23:30:00+0000" reads as 4 February on a
        // device at UTC+1.
        final String dateString = DateFormat.getDateFormat(context).format(date);
        return includeTime ? dateString + " " + DateFormat.getTimeFormat(context).format(date) : dateString;
    }

    /**
     * Thrown when a date-time string cannot be read.
     */
    public static class DateTimeException extends Exception {

        public DateTimeException(final String message) {
            super(message);
        }

        public DateTimeException(final String message, final Throwable cause) {
            super(message, cause);
        }
    }
}
