/*
 * Reads a calendar row whose columns follow FIELDS, as CalendarHandler.getCalendars queries them.
 * filterString supplies the selection used by getEvents.
 */
package com.welnolix.object;

import android.database.Cursor;

/**
 * One of the phone's calendars.
 */
public class Calendar {

    public static final String[] FIELDS = {"_id", "calendar_displayName", "visible"};

    public long id;
    public String displayName;
    public boolean visible;

    public Calendar(Cursor cursor) {
        id = cursor.getLong(0);
        displayName = cursor.getString(1);
        // Only a stored 1 counts as visible; any other value is hidden.
        visible = cursor.getInt(2) == 1;
    }

    /**
     * Selection that keeps the instances of visible calendars only.
     */
    public static String filterString() {
        return "visible=1";
    }
}
