/*
 * Host stand-in for the phone's calendar provider (authority com.android.calendar), which
 * Robolectric lacks: SQLite-backed calendars, events, reminders and attendees, with each event
 * one instance, queried by time range or by Julian days. The projection is taken as SQL. Every
 * change notifies observers of the events URI. Used by the start and the tests only.
 */
package com.welnolix.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.time.LocalDate;
import java.time.ZoneId;

/**
 * Unlike the Android calendar provider, recurrence rules are not expanded, so an event with an
 * rrule still gives exactly one instance, and getType always returns null. The projection,
 * selection and sort order go into the SQL as given. Instances URIs take begin and end in
 * milliseconds, or in Julian days for whenbyday, where the end day is included by using the start
 * of the day after it. An event matches when it overlaps the range.
 */
public class CalendarProviderStandIn extends ContentProvider {

    private static final int CALENDARS = 1, CALENDAR = 2, EVENTS = 3, EVENT = 4, REMINDERS = 5, ATTENDEES = 6,
            INSTANCES = 7, INSTANCES_BY_DAY = 8;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final long JULIAN_DAY_OF_EPOCH = 2440588;

    static {
        MATCHER.addURI("com.android.calendar", "calendars", CALENDARS);
        MATCHER.addURI("com.android.calendar", "calendars/#", CALENDAR);
        MATCHER.addURI("com.android.calendar", "events", EVENTS);
        MATCHER.addURI("com.android.calendar", "events/#", EVENT);
        MATCHER.addURI("com.android.calendar", "reminders", REMINDERS);
        MATCHER.addURI("com.android.calendar", "attendees", ATTENDEES);
        MATCHER.addURI("com.android.calendar", "instances/when/#/#", INSTANCES);
        MATCHER.addURI("com.android.calendar", "instances/whenbyday/#/#", INSTANCES_BY_DAY);
    }

    /** Each event is one instance, from its start to its end, of a calendar with its visibility. */
    private static final String INSTANCES_VIEW = "(SELECT Events._id AS _id, Events._id AS event_id, dtstart AS begin,"
            + " dtend AS end, title, eventLocation, description, allDay, rrule, exdate, exrule, calendar_id,"
            + " availability, dtstart, dtend, Calendars.visible AS visible"
            + " FROM Events JOIN Calendars ON Events.calendar_id = Calendars._id)";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_displayName TEXT,"
                + " visible INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, title TEXT,"
                + " eventLocation TEXT, description TEXT, dtstart INTEGER NOT NULL, dtend INTEGER, allDay INTEGER NOT NULL DEFAULT 0,"
                + " eventTimezone TEXT, availability INTEGER NOT NULL DEFAULT 0, accessLevel INTEGER NOT NULL DEFAULT 0,"
                + " rrule TEXT, exdate TEXT, exrule TEXT, hasAlarm INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL,"
                + " minutes INTEGER, method INTEGER)");
        db.execSQL("CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL,"
                + " attendeeName TEXT, attendeeEmail TEXT, attendeeRelationship INTEGER, attendeeType INTEGER,"
                + " attendeeStatus INTEGER)");
        ContentValues calendar = new ContentValues();
        calendar.put("calendar_displayName", "Personal");
        db.insert("Calendars", null, calendar);
        return true;
    }

    private static String table(int match) {
        switch (match) {
            case CALENDARS:
            case CALENDAR:
                return "Calendars";
            case EVENTS:
            case EVENT:
                return "Events";
            case REMINDERS:
                return "Reminders";
            case ATTENDEES:
                return "Attendees";
            default:
                throw new IllegalArgumentException("Unknown calendar URI");
        }
    }

    /** The row's own selection for an URI ending in an id, joined to the caller's. */
    private static String withId(Uri uri, int match, String selection) {
        if (match != CALENDAR && match != EVENT) {
            return selection;
        }
        String byId = "_id = " + ContentUris.parseId(uri);
        return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        String from;
        String where = selection;
        Object[] range = null;
        if (match == INSTANCES || match == INSTANCES_BY_DAY) {
            long begin = Long.parseLong(uri.getPathSegments().get(2));
            long end = Long.parseLong(uri.getPathSegments().get(3));
            if (match == INSTANCES_BY_DAY) {
                begin = startOfJulianDay(begin);
                end = startOfJulianDay(end + 1);
            }
            from = INSTANCES_VIEW;
            range = new Object[]{end, begin};
            where = "begin < ? AND end > ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
        } else {
            from = table(match);
            where = withId(uri, match, selection);
        }
        String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection)) + " FROM " + from
                + (TextUtils.isEmpty(where) ? "" : " WHERE " + where)
                + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder);
        String[] args = selectionArgs == null ? new String[0] : selectionArgs;
        if (range != null) {
            String[] all = new String[args.length + 2];
            all[0] = String.valueOf(range[0]);
            all[1] = String.valueOf(range[1]);
            System.arraycopy(args, 0, all, 2, args.length);
            args = all;
        }
        return db.rawQuery(sql, args);
    }

    private static long startOfJulianDay(long julianDay) {
        return LocalDate.ofEpochDay(julianDay - JULIAN_DAY_OF_EPOCH).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(MATCHER.match(uri)), null, values);
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        int count = db.update(table(match), values, withId(uri, match, selection), selectionArgs);
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match == EVENT) {
            String[] id = {String.valueOf(ContentUris.parseId(uri))};
            db.delete("Reminders", "event_id = ?", id);
            db.delete("Attendees", "event_id = ?", id);
        }
        int count = db.delete(table(match), withId(uri, match, selection), selectionArgs);
        changed();
        return count;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(CalendarContract.Events.CONTENT_URI, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
