/*
 * Callback for CalendarHandler.loadRemindersAsync, which delivers the reminders in
 * Reminder.getSortBy order within one main-thread post.
 */
package com.welnolix.handler;

import com.welnolix.object.Reminder;

/**
 * Receives an event's reminders on the main thread: start, one call per reminder, stop.
 */
public interface ReminderReceiver {
    void onStartReceiveReminders();

    void onReceiveReminder(Reminder reminder);

    void onStopReceiveReminders();
}
