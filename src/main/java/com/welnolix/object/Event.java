/*
 * An Event is built in four ways: blank for a new event (last used calendar, next half hour), from
 * a provider cursor in FIELDS order, as a copy of another event, or from an Instance. init then
 * fills it from a Fixture. CalendarHandler writes it back through getStoredDescription, which puts
 * the icon marker back into the text. sameAs compares two events field by field, and compares
 * reminders and attendees through their printed forms.
 */
package com.welnolix.object;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.welnolix.App;
import com.welnolix.C;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.ReadableInstant;

/**
 * A calendar event as the editor handles it. The icon number travels in the description as the
 * C.Const.WOWCAL_ICON_TEXT marker, which is stripped from the text on reading.
 */
@SuppressLint("InlinedApi")
public class Event implements Serializable {

    private static final long serialVersionUID = 6216329427043702745L;

    public static final Uri URI = CalendarContract.Events.CONTENT_URI;

    /**
     * The ordinals are cursor column positions, in the same order as FIELDS.
     */
    public enum Index {
        ID, CALENDAR_ID, TITLE, LOCATION, DESCRIPTION, DTSTART, DTEND, ALL_DAY, TIMEZONE, AVAILABILITY, ACCESS_LEVEL, RRULE
    }

    /**
     * Must stay in Index order, because the cursor constructor reads each column by its ordinal.
     */
    public static final String[] FIELDS = {
            "_id", "calendar_id", "title", "eventLocation", "description", "dtstart", "dtend", "allDay",
            "eventTimezone", "availability", "accessLevel", "rrule"
    };

    /**
     * Parallel to the repetition spinner's entries; position 0 means no repetition.
     */
    static final String[] RRULES = {null, "FREQ=DAILY", "FREQ=WEEKLY", "FREQ=MONTHLY", "FREQ=YEARLY"};

    /**
     * -1 marks an event that is not yet in the provider; createEvent replaces it with the new
     * row's id.
     */
    public long id = -1;
    public long calendarId;
    public String title = "";
    public String location = "";
    public String description = "";
    public long start;
    public long end;
    public boolean allDay;
    /**
     * The device's default zone at the moment of creation.
     */
    public String timezone = TimeZone.getDefault().getID();
    public int availability;
    public int accessLevel;
    public String rrule;
    /**
     * -1 means no icon, and getStoredDescription then adds no marker.
     */
    public int iconNumber = -1;
    public List<Reminder> reminders = new ArrayList<Reminder>();
    public List<Attendee> attendees = new ArrayList<Attendee>();

    public Event() {
        calendarId = App.getLastUsedCalendar();
        setTimeHalfHour(DateTime.now());
    }

    public Event(Cursor cursor) {
        id = cursor.getLong(Index.ID.ordinal());
        calendarId = cursor.getLong(Index.CALENDAR_ID.ordinal());
        title = cursor.getString(Index.TITLE.ordinal());
        location = cursor.getString(Index.LOCATION.ordinal());
        // Goes through setDescription, so the marker is stripped and iconNumber is set.
        setDescription(cursor.getString(Index.DESCRIPTION.ordinal()));
        start = cursor.getLong(Index.DTSTART.ordinal());
        end = cursor.getLong(Index.DTEND.ordinal());
        allDay = cursor.getInt(Index.ALL_DAY.ordinal()) == 1;
        timezone = cursor.getString(Index.TIMEZONE.ordinal());
        availability = cursor.getInt(Index.AVAILABILITY.ordinal());
        accessLevel = cursor.getInt(Index.ACCESS_LEVEL.ordinal());
        rrule = cursor.getString(Index.RRULE.ordinal());
    }

    public Event(Event other) {
        id = other.id;
        calendarId = other.calendarId;
        title = other.title;
        location = other.location;
        description = other.description;
        start = other.start;
        end = other.end;
        allDay = other.allDay;
        timezone = other.timezone;
        availability = other.availability;
        accessLevel = other.accessLevel;
        rrule = other.rrule;
        iconNumber = other.iconNumber;
        // New lists, so adding or removing items on the copy leaves the original's lists as they
        // were; the items themselves are shared.
        reminders = new ArrayList<Reminder>(other.reminders);
        attendees = new ArrayList<Attendee>(other.attendees);
    }

    public static Event fromInstance(Instance instance) {
        // Starts from the no-argument constructor, so timezone and accessLevel keep their
        // defaults. The half-hour times it sets are overwritten just below.
        Event e = new Event();
        e.id = instance.eventId;
        e.calendarId = instance.calendarId;
        e.title = instance.title;
        e.location = instance.location;
        e.setDescription(instance.description);
        e.start = instance.dtStart;
        e.end = instance.dtEnd;
        e.allDay = instance.allDay;
        e.availability = instance.availability;
        e.rrule = instance.rrule;
        return e;
    }

    /**
     * Reads the icon marker out of the text and keeps the rest as the description.
     */
    private void setDescription(String text) {
        description = text == null ? "" : text;
        // The shared static matcher is rebound to this text before the search.
        C.Const.WOWCAL_ICON_MATCHER.reset(description);
        if (C.Const.WOWCAL_ICON_MATCHER.find()) {
            iconNumber = Integer.parseInt(C.Const.WOWCAL_ICON_MATCHER.group(1));
            // replaceAll removes every match, not only the one whose number was read.
            description = C.Const.WOWCAL_ICON_MATCHER.replaceAll("");
        }
    }

    /**
     * The description as stored, with the icon marker on its own last line.
     */
    public String getStoredDescription() {
        if (iconNumber < 0) {
            return description;
        }
        // For example, the description "Bring ball" with icon 7 gives "Bring ball", a newline,
        // then WOWCAL_ICON_TEXT formatted with 7.
        return description + "\n" + String.format(C.Const.WOWCAL_ICON_TEXT, iconNumber);
    }

    public static int getRRIndex(String rrule) {
        // Starts at 1 because entry 0 is null. The match is by prefix, so "FREQ=WEEKLY;BYDAY=MO"
        // gives 2; a null or unknown rule gives 0.
        for (int i = 1; i < RRULES.length; i++) {
            if (rrule != null && rrule.startsWith(RRULES[i])) {
                return i;
            }
        }
        return 0;
    }

    public static String getRRule(int index) {
        // 0, negative and out-of-range indexes all give null, meaning no repetition.
        return index > 0 && index < RRULES.length ? RRULES[index] : null;
    }

    /**
     * Puts the event on the given day at the next half hour from now, lasting one hour.
     */
    public void setTimeHalfHour(ReadableInstant day) {
        DateTime now = DateTime.now();
        // At 14:10 this gives 14:30. At 14:45 it gives 14:00, which is not after now, so it
        // becomes 15:00. At exactly 14:30 the minute is not below 30, so it also goes to 14:00 and
        // then 15:00.
        DateTime next = now.withMinuteOfHour(now.getMinuteOfHour() < 30 ? 30 : 0).withSecondOfMinute(0).withMillisOfSecond(0);
        if (!next.isAfter(now)) {
            next = next.plusHours(1);
        }
        DateTime date = new DateTime(day);
        // Keeps the chosen time of day but moves it to the given day's year, month and day.
        next = next.withDate(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth());
        start = next.getMillis();
        end = next.plusHours(1).getMillis();
    }

    public void init(Fixture fixture) {
        title = fixture.summary;
        location = fixture.category;
        start = fixture.getStartDate().getMillis();
        end = fixture.getEndDate().getMillis();
        try {
            // A null or non-numeric calendar_icon throws NumberFormatException and leaves the
            // event with no icon.
            iconNumber = Integer.parseInt(fixture.calendar_icon);
        } catch (NumberFormatException e) {
            iconNumber = -1;
        }
    }

    public boolean sameAs(Event o) {
        // Timezone is not part of the comparison. Reminders and attendees match only when their
        // lists print identically, so both the order and each item's toString count.
        return id == o.id && calendarId == o.calendarId && eq(title, o.title) && eq(location, o.location)
                && eq(description, o.description) && start == o.start && end == o.end && allDay == o.allDay
                && availability == o.availability && accessLevel == o.accessLevel && eq(rrule, o.rrule)
                && iconNumber == o.iconNumber && String.valueOf(reminders).equals(String.valueOf(o.reminders))
                && String.valueOf(attendees).equals(String.valueOf(o.attendees));
    }

    private static boolean eq(String a, String b) {
        // Two nulls count as equal, and null never equals a string.
        return a == null ? b == null : a.equals(b);
    }
}
