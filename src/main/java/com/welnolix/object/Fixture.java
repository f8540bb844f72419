/*
 * Holds one calendar entry whose start and end are kept as text in the basic ISO form without
 * millis, and reparsed on demand by getStartDate, getEndDate and formatDate. It can be built
 * empty, from an id, from a database cursor, or from a summary, a day and a category. Any string
 * written to dtstart or dtend must stay in that form, since the parser throws
 * IllegalArgumentException on other text.
 */
package com.welnolix.object;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.base.BaseDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class Fixture implements Serializable {

    private static final long serialVersionUID = 4805448766236136592L;
    /**
     * The pattern is yyyyMMdd'T'HHmmssZ, used both to print and to parse, so stored strings
     * round-trip.
     */
    private static final DateTimeFormatter ISO_PARSER       = ISODateTimeFormat.basicDateTimeNoMillis();
    /**
     * Medium-length date and time in the default locale, used only for display.
     */
    private static final DateTimeFormatter DATE_WRITER      = DateTimeFormat.mediumDateTime();


    public int              id;
    public String           uid;
    public String           dtstart;
    public String           dtend;
    public String           summary;
    public String           calendar_icon;
    public String           category;

    public boolean          isVisible               = false;

    public Fixture()
    {
    }

    public Fixture(int id)
    {
        this.id = id;
    }

    /**
     * Reads fixed column positions 0 to 7, so the projection must list id, uid, start, end,
     * summary, category, icon and visibility in that order. Start and end hold epoch millis and
     * are printed in the default zone.
     */
    public Fixture(Cursor c)
    {
        this.id             = c.getInt(0);
        this.uid            = c.getString(1);
        this.dtstart        = ISO_PARSER.print(c.getLong(2));
        this.dtend          = ISO_PARSER.print(c.getLong(3));
        this.summary        = c.getString(4);
        this.category       = c.getString(5);
        this.calendar_icon  = c.getString(6);
        // Any value other than 1 counts as hidden.
        this.isVisible      = c.getInt(7) == 1;
    }

    public Fixture(String summary, DateTime date, String category)
    {
        this.summary    = summary;
        this.category   = category;
        // Start and end get the same instant, so the entry has zero length, while id stays 0 and
        // calendar_icon stays null.
        this.dtstart    = this.dtend    = date.toString(ISO_PARSER);
    }

    public int getResourceId(Context context)
    {
        // Looks up a drawable named icon_ plus calendar_icon in this app's package; Android
        // returns 0 when none exists, for example for icon_null.
        return context.getResources().getIdentifier("icon_" + this.calendar_icon, "drawable", context.getPackageName());
    }

    @Override
    public String toString()
    {
        String start    = formatDate(this.dtstart);
        String summ     = this.summary;

        if (summ.length() > 15)
            summ = summ.substring(0, 15);

        return String.format("[fixture start=%s summ=%s]", start, summ);
    }

    public String formatDate(String dateTime)
    {
        DateTime dateObj = ISO_PARSER.parseDateTime(dateTime);
        return dateObj.toString(DATE_WRITER);
    }

    public DateTime getStartDate()
    {
        return ISO_PARSER.parseDateTime(dtstart);
    }

    public BaseDateTime getEndDate()
    {
        return ISO_PARSER.parseDateTime(dtend);
    }
}
