/*
 * Turns server date and time strings into display text. parseSeverDate cuts a timestamp at "T" and
 * at the first ".", sends the date half to formatDate and the time half to formatTime, then joins
 * them with a space. Both helpers log and return an empty string when parsing fails.
 */
package ru.ixsalia.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import timber.log.Timber;

public class DateUtil {


    public static final String HOUR_WITH_SECONDS_FORMAT = "HH:mm:ss";
    public static final String SERVER_DATE_FULL_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd";
    public static final String SERVER_HOUR_FORMAT = "HH:mm:ss.SSS";
    public static final String APP_DATE = "dd.MM.yyyy";
    public static final String APP_HOUR = "HH:mm";
    public static final String APP_DATE_WITH_HOUR = "dd.MM.yyyy HH:mm";


    public static final Locale localeRU = new Locale("ru", "RU");

    /**
     * Builds new SimpleDateFormat objects on each call because that class is not thread-safe when
     * shared.
     */
    public static String formatDate(String sdate) {
        SimpleDateFormat sdfServerFormat = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.getDefault());
        SimpleDateFormat sdfApplicationFormat = new SimpleDateFormat(APP_DATE, Locale.getDefault());

        try {
            Date date = sdfServerFormat.parse(sdate);

            Calendar calendarNow = Calendar.getInstance();

            Calendar calendarDate = Calendar.getInstance();
            calendarDate.setTime(date);

            // today's dates are shown without the date part
            boolean sameDay = calendarNow.get(Calendar.YEAR) == calendarDate.get(Calendar.YEAR)
                    && calendarNow.get(Calendar.DAY_OF_YEAR) == calendarDate.get(Calendar.DAY_OF_YEAR);

            // An empty result for today means parseSeverDate then returns text that starts with a
            // space.
            return sameDay ? "" : sdfApplicationFormat.format(date);

        } catch (Exception e) {
            Timber.e(e);
            return "";
        }
    }

    public static String formatTime(String sdate) {
        SimpleDateFormat sdfInTime = new SimpleDateFormat(HOUR_WITH_SECONDS_FORMAT, Locale.getDefault());
        SimpleDateFormat sdfOutTime = new SimpleDateFormat(APP_HOUR, Locale.getDefault());

        try {
            // parse reads from the start and ignores trailing text, so "14:05:33" gives "14:05".
            return sdfOutTime.format(sdfInTime.parse(sdate));
        } catch (Exception e) {
            Timber.e(e);
            return "";
        }
    }

    public static String parseSeverDate(String sdate) {
        // Pattern.quote is needed because split takes a regex and a bare "." matches any
        // character; input without "T" throws ArrayIndexOutOfBoundsException here, outside the
        // helpers' catch blocks.
        return formatDate(sdate.split("T")[0]) + " " + formatTime(sdate.split("T")[1].split(Pattern.quote("."))[0]);
    }
}
