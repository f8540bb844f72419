/*
 * Models one calendar reminder as an event id plus indexes into TIMES and TYPES, converting to and
 * from the provider's minutes and method columns. The static block picks the URI, column names and
 * method codes by API level. getProjection, getSelection and getSortBy expose these for queries,
 * and the Cursor constructor then reads the results by Index ordinal. Storing indexes rather than
 * raw values keeps every reminder on one of the listed choices.
 */
package com.welnolix.object;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

@SuppressLint("NewApi")
public class Reminder implements Serializable
{
    private static final long                 serialVersionUID = -2307016386797917013L;
    /**
     * Minutes before the start, in ascending order; the constructor's search for the next listed
     * time relies on that order.
     */
    public static final List<Integer>         TIMES            = Arrays.asList(0, 1, 5, 10, 15, 20, 25, 30, 45, 60, 120, 180, 720, 1440, 2880, 10080);
    /**
     * Parallel to METHODS, with index 0 for notification and index 1 for email.
     */
    public static final String[]              TYPES            = {"notification", "email"};

    public enum Index
    {
        /**
         * Ordinals match the positions in FIELDS.
         */
        EVENT_ID, TIME, TYPE
    }

    public static Uri                         URI;
    private static String[]                   FIELDS;
    private static int[]                      METHODS;

    public long                               eventId;
    public int                                timeIndex;
    public int                                typeIndex;

    static
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            URI         = CalendarContract.Reminders.CONTENT_URI;
            FIELDS      = new String[]{
                    CalendarContract.Reminders.EVENT_ID,
                    CalendarContract.Reminders.MINUTES,
                    CalendarContract.Reminders.METHOD
            };

            METHODS     = new int[]{
                    CalendarContract.Reminders.METHOD_ALERT,
                    CalendarContract.Reminders.METHOD_EMAIL,
            };
        }
        else
        {
            URI         = Uri.parse("content://com.android.calendar/reminders");
            FIELDS      = new String[]{
                    "event_id",
                    "minutes",
                    "method"
            };

            METHODS     = new int[]{
                    1, // notification
                    2, // email
            };
        }
    }

    public Reminder()
    {
        // The default reminder is a notification 10 min. before the start time
        timeIndex = 3;
    }

    public Reminder(Cursor cursor)
    {
        this.eventId        = cursor.getLong(Index.EVENT_ID.ordinal());

        int minutes         = cursor.getInt(Index.TIME.ordinal());
        int method          = cursor.getInt(Index.TYPE.ordinal());

        // Minutes not in TIMES, set by another calendar app, take the next time in the list (or
        // the last), so getValues and toString get an index within TIMES.
        timeIndex           = TIMES.indexOf(minutes);
        // For example, 40 minutes is not listed, so the loop stops at 45 (index 8). 50000 exceeds
        // every entry and stops at the last index, 10080. A negative value stays at index 0.
        if (timeIndex < 0)
        {
            timeIndex = 0;
            while (timeIndex < TIMES.size() - 1 && TIMES.get(timeIndex) < minutes)
            {
                timeIndex++;
            }
        }
        // Only the email code maps to index 1; any other method from the provider becomes a
        // notification.
        typeIndex           = method == METHODS[1] ? 1 : 0;
    }

    public ContentValues getValues()
    {
        ContentValues values = new ContentValues();
        values.put(FIELDS[Index.EVENT_ID.ordinal()], this.eventId);
        // Converts the indexes back to minutes and a method code, so a reminder read from a cursor
        // writes back its rounded-up time.
        values.put(FIELDS[Index.TIME.ordinal()], TIMES.get(this.timeIndex));
        values.put(FIELDS[Index.TYPE.ordinal()], METHODS[this.typeIndex]);

        return values;
    }

    public static String getSortBy()
    {
        return FIELDS[Index.TIME.ordinal()];
    }

    public static String getSelection()
    {
        // Needs exactly one selection argument, the event id.
        return FIELDS[Index.EVENT_ID.ordinal()] + " = ?";
    }

    public static String[] getProjection()
    {
        // Returns the shared array itself, in Index order, so the cursor constructor's ordinal
        // reads line up.
        return FIELDS;
    }

    @Override
    public String toString()
    {
        return String.format("[reminder minutes=%d type=%s]", TIMES.get(this.timeIndex), TYPES[this.typeIndex]);
    }
}
