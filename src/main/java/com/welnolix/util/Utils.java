/*
 * Small helpers for views and screens: mapping an icon number to its drawable, day arithmetic on
 * Joda dates, and short weekday names.
 */
package com.welnolix.util;

import android.content.Context;

import com.welnolix.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;

public class Utils {

    /**
     * First drawable id of each hundred of icon numbers, the last entry marking the end; the ids
     * of one hundred are consecutive, as IconChooser.ICON_RANGES relies on too.
     */
    private static final int[] ICON_STARTS = {R.drawable.icon_000, R.drawable.icon_100, R.drawable.icon_200,
            R.drawable.icon_300, R.drawable.icon_400, R.drawable.icon_500_dummy};

    /**
     * The drawable of an icon number, e.g. 102 is the third icon from icon_100; 0 when the
     * number has no icon.
     */
    public static int resourceForIcon(int number) {
        int hundred = number / 100;
        // Integer division truncates toward zero, so -50 would land in hundred 0. The sign check
        // keeps negative numbers out, and a hundred of 5 or more has no start entry.
        if (number < 0 || hundred >= ICON_STARTS.length - 1) {
            return 0;
        }
        int res = ICON_STARTS[hundred] + number % 100;
        // Past the last id of its hundred, the offset would run into the next hundred's icons, for
        // example 150 when icon_100's group has fewer than 51 drawables, so such a number yields
        // 0.
        return res < ICON_STARTS[hundred + 1] ? res : 0;
    }

    /**
     * The Julian day number of the date's own calendar day, counted at noon UTC as
     * Wallpaper.getJulianDay does.
     */
    public static long getJulianDayNumberForDate(DateTime date) {
        // Placing the local date at noon UTC makes the result depend on the calendar day alone.
        // For example, 00:30 on the 5th at +02:00 is 22:30 UTC on the 4th, yet it still yields the
        // 5th's number.
        DateTime noon = date.toLocalDate().toDateTime(new org.joda.time.LocalTime(12, 0), DateTimeZone.UTC);
        return DateTimeUtils.toJulianDayNumber(noon.getMillis());
    }

    public static boolean isSameDay(DateTime a, DateTime b) {
        // Each side's date is taken in its own zone, so instants in different zones compare by
        // their local calendar days.
        return a.toLocalDate().equals(b.toLocalDate());
    }

    /**
     * The first two letters of the day's short name in the app's locale, e.g. "Mo".
     */
    public static String twoLetterDayName(Context context, DateTime.Property dayOfWeek) {
        String name = dayOfWeek.getAsShortText(context.getResources().getConfiguration().locale);
        // Names of two letters or fewer come back whole.
        return name.length() > 2 ? name.substring(0, 2) : name;
    }
}
