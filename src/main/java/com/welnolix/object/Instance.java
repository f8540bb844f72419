/*
 * Represents one occurrence of a calendar entry, filled either from a calendar provider instances
 * cursor or from a Fixture. It also supplies the projection, ordering and content URIs used to
 * query those occurrences. FIELDS and Index must stay in the same order, because the cursor
 * constructor reads columns by Index ordinal. The getUri overloads pick the platform URI, or a
 * literal fallback on older API levels, then append either a Julian day pair or a millisecond
 * range.
 */
package com.welnolix.object;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import com.welnolix.C;
import com.welnolix.util.Utils;

import java.util.Comparator;

import org.joda.time.DateTime;

@SuppressLint("InlinedApi")
public class Instance
{
    /**
     * Ordinals are column positions in FIELDS, and so in any cursor queried with FIELDS as its
     * projection; reordering either side shifts every read.
     */
    public enum Index
    {
        EVENT_ID,
        BEGIN,
        END,
        ID,
        TITLE,
        LOCATION,
        DESCRIPTION,
        ALL_DAY,
        RECURRING_RULE,
        EX_DATE,
        EX_RULE,
        CALENDAR_ID,
        AVAILABILITY,
        DTSTART,
        DTEND
    }


    /**
     * Set once by the static block according to API level; both arrays hold fifteen names in Index
     * order.
     */
    public static String[]          FIELDS;
    public long                     eventId;
    public long                     begin;
    public long                     end;
    public long                     id;
    public String                   title;
    public String                   location;
    public String                   description;
    public boolean                  allDay          = false;
    /**
     * Stays -1 unless the description carries an icon number or the instance is built from a
     * Fixture.
     */
    public int                      icon            = -1;
    public String                   rrule;
    public String                   exdate;
    public String                   exrule;
    public long                     calendarId;
    public int                      availability;
    public long                     dtStart;
    public long                     dtEnd;

    public Event                    event;
    public Fixture                  fixture;

    /**
     * Orders by begin ascending with explicit comparisons, so no subtraction cast to int can
     * overflow and flip the sign.
     */
    public static final Comparator<Instance> COMPARATOR = new Comparator<Instance>()
    {
        @Override
        public int compare(Instance i1, Instance i2)
        {
            // Compare only on start date
            return i1.begin < i2.begin ? -1 : (i1.begin == i2.begin ? 0 : 1);
        }
    };

    static
    {
        // Older platforms name the availability column "transparency"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            FIELDS = new String[]{
                    "event_id",
                    "begin",
                    "end",
                    "_id",
                    "title",
                    "eventLocation",
                    "description",
                    "allDay",
                    "rrule",
                    "exdate",
                    "exrule",
                    "calendar_id",
                    "availability",
                    "dtstart",
                    "dtend",
            };
        else
            FIELDS = new String[]{
                    "event_id",
                    "begin",
                    "end",
                    "_id",
                    "title",
                    "eventLocation",
                    "description",
                    "allDay",
                    "rrule",
                    "exdate",
                    "exrule",
                    "calendar_id",
                    "transparency",
                    "dtstart",
                    "dtend",
            };
    }


    public Instance(Cursor cursor)
    {
        eventId = cursor.getLong(Index.EVENT_ID.ordinal());
        begin   = cursor.getLong(Index.BEGIN.ordinal());
        end     = cursor.getLong(Index.END.ordinal());
        id      = cursor.getLong(Index.ID.ordinal());
        title   = cursor.getString(Index.TITLE.ordinal());
        location = cursor.getString(Index.LOCATION.ordinal());

        String description = cursor.getString(Index.DESCRIPTION.ordinal());
        this.description = description;

        if (description != null)
        {
            // The matcher is one shared static object, so reset must point it at this description
            // before find; without it the search would run on the previous input.
            C.Const.WOWCAL_ICON_MATCHER.reset(description);
            // Group 1 of a match is parsed as the icon number; a description with no match leaves
            // icon at -1.
            if (C.Const.WOWCAL_ICON_MATCHER.find())
                icon = Integer.parseInt(C.Const.WOWCAL_ICON_MATCHER.group(1));
        }

        // Any value other than 1 counts as a timed event.
        allDay          = cursor.getInt(Index.ALL_DAY.ordinal()) == 1;
        rrule           = cursor.getString(Index.RECURRING_RULE.ordinal());
        exdate          = cursor.getString(Index.EX_DATE.ordinal());
        exrule          = cursor.getString(Index.EX_RULE.ordinal());
        calendarId      = cursor.getLong(Index.CALENDAR_ID.ordinal());
        availability    = cursor.getInt(Index.AVAILABILITY.ordinal());
        dtStart         = cursor.getLong(Index.DTSTART.ordinal());
        dtEnd           = cursor.getLong(Index.DTEND.ordinal());
    }

    /**
     * Sets only id, begin, end, icon and fixture; title, event and the other fields keep their
     * defaults, so toString reports this as a fixture.
     */
    public Instance(Fixture fixture)
    {
        eventId         = fixture.id;
        begin           = fixture.getStartDate().getMillis();
        end            = fixture.getEndDate().getMillis();

        try
        {
            // A null or non-numeric calendar_icon, such as the one left by the Fixture summary
            // constructor, throws NumberFormatException here.
            icon = Integer.parseInt(fixture.calendar_icon);
        }
        catch (NumberFormatException ex)
        {
            ex.printStackTrace();
            icon = C.DEFAULT_MATCH_ICON;
            // Writes the fallback back into the fixture so that its getResourceId later resolves
            // the same default icon.
            fixture.calendar_icon = String.valueOf(C.DEFAULT_MATCH_ICON);
        }

        this.fixture    = fixture;
    }


    public boolean isRecurring()
    {
        // An empty rule string counts as non-recurring, the same as null.
        return this.rrule != null && this.rrule.length() > 0;
    }

    /**
     * Uri of the instances of the given day, addressed by its Julian day number.
     *
     * @return Uri
     */
    @SuppressLint("NewApi")
    public static Uri getUri(DateTime day)
    {
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? CalendarContract.Instances.CONTENT_BY_DAY_URI : Uri.parse("content://com.android.calendar/instances/whenbyday");
        Uri.Builder builder = uri.buildUpon();
        // The same Julian day is appended as both start and end, so the by-day query covers only
        // that one day.
        long jDay = Utils.getJulianDayNumberForDate(day);
        ContentUris.appendId(builder, jDay);
        ContentUris.appendId(builder, jDay);

        return builder.build();
    }

    public static Uri getByDayUri()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? CalendarContract.Instances.CONTENT_BY_DAY_URI : Uri.parse("content://com.android.calendar/instances/whenbyday");
    }

    public static Uri getUri()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? CalendarContract.Instances.CONTENT_URI : Uri.parse("content://com.android.calendar/instances/when");
    }

    /**
     * Uri of the instances from the start of the first day to the end of the last day.
     *
     * @return Uri
     */
    public static Uri getUri(DateTime start, DateTime end)
    {
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? CalendarContract.Instances.CONTENT_URI : Uri.parse("content://com.android.calendar/instances/when");
        Uri.Builder builder = uri.buildUpon();
        // Start is floored to midnight, and end is moved to the midnight after its day, each in
        // its own zone, so the whole last day is included. Start and end on the same day give a
        // range of one day.
        builder.appendPath(String.valueOf(start.withTimeAtStartOfDay().getMillis()));
        builder.appendPath(String.valueOf(end.plusDays(1).withTimeAtStartOfDay().getMillis()));

        return builder.build();
    }

    public static String getOrderBy()
    {
        // begin sits at the same position in both FIELDS arrays, so this returns begin whatever
        // the API level.
        return FIELDS[Index.BEGIN.ordinal()];
    }


    @Override
    public String toString()
    {
        // A fixture takes precedence over an event when both are set; with neither, the output
        // shows type empty and a blank summary.
        String type = "empty";
        String summ = "";

        if (this.fixture != null)
        {
            type = "fixture";
            summ = this.fixture.summary;
        }
        else if (this.event != null)
        {
            type = "event";
            summ = this.event.title;
        }

        return String.format("[instance type=%s %s start=%s]", type, summ, new DateTime(this.begin).toString());
    }
}
