/*
 * Wraps the ContentResolver for the calendar and contacts providers. One instance is created by
 * initInstance and shared through getInstance, which returns null until then. getEvents caches
 * each day's instance list by Julian day number under the object's lock, and clearCaches empties
 * the cache so that the next call queries again. createEvent and updateEvent write the event row
 * first, then its reminders and attendees. The async loaders query on a new thread and post their
 * results to the main thread through the receiver interfaces.
 */
package com.welnolix.handler;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.welnolix.object.Attendee;
import com.welnolix.object.Calendar;
import com.welnolix.object.Event;
import com.welnolix.object.Instance;
import com.welnolix.object.Reminder;
import com.welnolix.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Access to the phone's calendar: calendars, the instances of a day (cached per Julian day until
 * clearCaches), and events with their reminders and attendees.
 */
@SuppressLint("InlinedApi")
public class CalendarHandler {

    /**
     * Replaced by each initInstance call.
     */
    private static CalendarHandler sInstance;

    private final ContentResolver resolver;
    /**
     * Every receiver callback is posted here, so all of them run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read and written only inside the synchronized getEvents and clearCaches.
     */
    private final Map<Long, List<Instance>> dayCache = new HashMap<Long, List<Instance>>();

    private CalendarHandler(Context context) {
        resolver = context.getContentResolver();
    }

    public static void initInstance(Context context) {
        sInstance = new CalendarHandler(context);
    }

    public static CalendarHandler getInstance() {
        return sInstance;
    }

    public synchronized void clearCaches() {
        dayCache.clear();
    }

    public Calendar[] getCalendars() {
        List<Calendar> calendars = new ArrayList<Calendar>();
        // Rows come in _id order, with columns in Calendar.FIELDS order, which the Calendar
        // constructor reads by position.
        Cursor c = resolver.query(CalendarContract.Calendars.CONTENT_URI, Calendar.FIELDS, null, null, "_id");
        if (c != null) {
            while (c.moveToNext()) {
                calendars.add(new Calendar(c));
            }
            c.close();
        }
        // Empty when the query returns null or no rows.
        return calendars.toArray(new Calendar[calendars.size()]);
    }

    /**
     * The instances of the visible calendars on that day, in start order. A copy is handed out,
     * since callers add fixtures to it.
     */
    public synchronized List<Instance> getEvents(DateTime day) {
        // This number is the cache key, so whatever day it yields decides which cached list is
        // reused.
        long julianDay = Utils.getJulianDayNumberForDate(day);
        List<Instance> instances = dayCache.get(julianDay);
        // An empty result is cached as well, so a day with no events is not queried again until
        // clearCaches.
        if (instances == null) {
            instances = new ArrayList<Instance>();
            Cursor c = resolver.query(Instance.getUri(day), Instance.FIELDS, Calendar.filterString(), null, Instance.getOrderBy());
            if (c != null) {
                while (c.moveToNext()) {
                    instances.add(new Instance(c));
                }
                c.close();
            }
            dayCache.put(julianDay, instances);
        }
        // The copy keeps the cached list unchanged when callers add to their own list; the
        // Instance objects themselves are shared.
        return new ArrayList<Instance>(instances);
    }

    public void createEvent(Event event) {
        Uri uri = resolver.insert(Event.URI, getValues(event));
        // parseId reads the id at the end of the returned URI. Reminders and attendees need that
        // id, so they are saved only after the insert.
        event.id = ContentUris.parseId(uri);
        saveRemindersAndAttendees(event);
    }

    public void updateEvent(Event event) {
        resolver.update(ContentUris.withAppendedId(Event.URI, event.id), getValues(event), null, null);
        String[] args = {String.valueOf(event.id)};
        // Stored reminders and attendees are deleted before they are inserted again, so the
        // event's lists replace the stored ones instead of adding to them.
        resolver.delete(Reminder.URI, Reminder.getSelection(), args);
        resolver.delete(CalendarContract.Attendees.CONTENT_URI, CalendarContract.Attendees.EVENT_ID + " = ?", args);
        saveRemindersAndAttendees(event);
    }

    public void delete(Event event) {
        resolver.delete(ContentUris.withAppendedId(Event.URI, event.id), null, null);
    }

    private ContentValues getValues(Event event) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, event.calendarId);
        values.put(CalendarContract.Events.TITLE, event.title);
        values.put(CalendarContract.Events.EVENT_LOCATION, event.location);
        values.put(CalendarContract.Events.DESCRIPTION, event.getStoredDescription());
        values.put(CalendarContract.Events.DTSTART, event.start);
        values.put(CalendarContract.Events.DTEND, event.end);
        values.put(CalendarContract.Events.ALL_DAY, event.allDay ? 1 : 0);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, event.timezone);
        values.put(CalendarContract.Events.AVAILABILITY, event.availability);
        values.put(CalendarContract.Events.ACCESS_LEVEL, event.accessLevel);
        values.put(CalendarContract.Events.RRULE, event.rrule);
        // Set to 1 exactly when the event has at least one reminder.
        values.put(CalendarContract.Events.HAS_ALARM, event.reminders.isEmpty() ? 0 : 1);
        return values;
    }

    private void saveRemindersAndAttendees(Event event) {
        for (Reminder reminder : event.reminders) {
            // The event id is stamped on each reminder, which matters for a new event whose id was
            // only just assigned.
            reminder.eventId = event.id;
            resolver.insert(Reminder.URI, reminder.getValues());
        }
        for (Attendee attendee : event.attendees) {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Attendees.EVENT_ID, event.id);
            values.put(CalendarContract.Attendees.ATTENDEE_NAME, attendee.name);
            values.put(CalendarContract.Attendees.ATTENDEE_EMAIL, attendee.email);
            // Every attendee is stored as a required, invited attendee, whatever the source row
            // held.
            values.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
            values.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_REQUIRED);
            values.put(CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_INVITED);
            resolver.insert(CalendarContract.Attendees.CONTENT_URI, values);
        }
    }

    public void loadRemindersAsync(final long eventId, final ReminderReceiver receiver) {
        // Each call starts a new thread, so the query runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Reminder> reminders = new ArrayList<Reminder>();
                Cursor c = resolver.query(Reminder.URI, Reminder.getProjection(), Reminder.getSelection(),
                        new String[]{String.valueOf(eventId)}, Reminder.getSortBy());
                if (c != null) {
                    while (c.moveToNext()) {
                        reminders.add(new Reminder(c));
                    }
                    c.close();
                }
                // The whole list is delivered in one post, so the receiver sees start, every
                // reminder and stop with no other main-thread work in between.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        receiver.onStartReceiveReminders();
                        for (Reminder reminder : reminders) {
                            receiver.onReceiveReminder(reminder);
                        }
                        receiver.onStopReceiveReminders();
                    }
                });
            }
        }).start();
    }

    public void loadAttendeesAsync(final long eventId, final AttendeeReceiver receiver) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Attendee> attendees = new ArrayList<Attendee>();
                Cursor c = resolver.query(CalendarContract.Attendees.CONTENT_URI, Attendee.FIELDS,
                        CalendarContract.Attendees.EVENT_ID + " = ?", new String[]{String.valueOf(eventId)}, null);
                if (c != null) {
                    while (c.moveToNext()) {
                        attendees.add(new Attendee(c));
                    }
                    c.close();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        receiver.onStartReceiveAttendees();
                        for (Attendee attendee : attendees) {
                            receiver.onReceiveAttendee(attendee);
                        }
                        receiver.onStopReceiveAttendees();
                    }
                });
            }
        }).start();
    }

    public void getReminderCountAsync(final long eventId, final CountReceiver receiver) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays 0 when the query returns null.
                int count = 0;
                Cursor c = resolver.query(Reminder.URI, Reminder.getProjection(), Reminder.getSelection(),
                        new String[]{String.valueOf(eventId)}, null);
                if (c != null) {
                    // Only the number of matching rows is used; the cursor's columns are never
                    // read.
                    count = c.getCount();
                    c.close();
                }
                final int result = count;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        receiver.onReceiveCount(result);
                    }
                });
            }
        }).start();
    }

    /**
     * The name and e-mail address of a picked contact; null when it has no address.
     */
    public Attendee getAttendee(String contactId, Event event) {
        // Stays null when the query fails or the contact has no e-mail row.
        Attendee attendee = null;
        Cursor c = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.ADDRESS},
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                // Only the first e-mail row is used when the contact has several; column 0 holds
                // the name and column 1 the address.
                attendee = new Attendee(c.getString(0), c.getString(1));
            }
            c.close();
        }
        return attendee;
    }
}
