/*
 * Holds an attendee's name and e-mail. The cursor constructor reads them from columns 0 and 1,
 * matching FIELDS as CalendarHandler.loadAttendeesAsync queries them.
 */
package com.welnolix.object;

import android.database.Cursor;

import java.io.Serializable;

/**
 * A guest of an event, as the provider's attendee row holds it.
 */
public class Attendee implements Serializable {

    private static final long serialVersionUID = -1811396125420380741L;

    /**
     * The order must stay name first, then e-mail, because the cursor constructor reads by
     * position.
     */
    public static final String[] FIELDS = {"attendeeName", "attendeeEmail"};

    public String name;
    public String email;

    public Attendee(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public Attendee(Cursor cursor) {
        this(cursor.getString(0), cursor.getString(1));
    }

    @Override
    public String toString() {
        // Event.sameAs compares attendee lists through this text, so two attendees count as equal
        // when their name and e-mail print the same.
        return String.format("[attendee %s <%s>]", name, email);
    }
}
