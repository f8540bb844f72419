/*
 * Callback for CalendarHandler.getReminderCountAsync, which passes the number of reminder rows on
 * the main thread.
 */
package com.welnolix.handler;

import org.joda.time.DateTime;

/**
 * Receives a count on the main thread.
 */
public interface CountReceiver {
    void onReceiveCount(int count);

    DateTime getDate();
}
