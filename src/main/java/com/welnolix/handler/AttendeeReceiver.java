/*
 * Callback for CalendarHandler.loadAttendeesAsync, which calls start, then each attendee in query
 * order, then stop, all inside one main-thread post.
 */
package com.welnolix.handler;

import com.welnolix.object.Attendee;

/**
 * Receives an event's attendees on the main thread: start, one call per attendee, stop.
 */
public interface AttendeeReceiver {
    void onStartReceiveAttendees();

    void onReceiveAttendee(Attendee attendee);

    void onStopReceiveAttendees();
}
