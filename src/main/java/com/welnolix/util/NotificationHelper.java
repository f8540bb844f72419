/*
 * Turns each fixture that Database returns as scheduled into one wake-up alarm, and can cancel a
 * fixture's alarm again. scheduleNotifications reads every row and builds an AlarmReceiver
 * broadcast carrying the title, channel, icon name, start time and id. It registers that broadcast
 * ahead of the start. cancelNotification rebuilds a matching PendingIntent from the fixture id
 * alone.
 */
package com.welnolix.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.welnolix.C;
import com.welnolix.Database;
import com.welnolix.object.Fixture;
import com.welnolix.receiver.AlarmReceiver;

/**
 * Alarms for the fixtures marked visible, C.Const.NOTIFICATION_OFFSET before they start; the
 * fixture id is the alarm's request code, so each fixture has one alarm.
 */
public class NotificationHelper {

    public static void scheduleNotifications(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Cursor c = Database.getInstance(context).getScheduledEvents();
        // An empty cursor schedules nothing but is still closed below.
        if (c.moveToFirst()) {
            do {
                Fixture fixture = new Fixture(c);
                long startTime = fixture.getStartDate().getMillis();
                // The icon name is built from calendar_icon, so "400" gives "icon_400_white".
                Intent intent = new Intent(context, AlarmReceiver.class)
                        .putExtra("title", fixture.summary)
                        .putExtra("channel", fixture.category)
                        .putExtra("icon", "icon_" + fixture.calendar_icon + "_white")
                        .putExtra("starttime", startTime)
                        .putExtra("id", fixture.id);
                // The request code is the fixture id and FLAG_UPDATE_CURRENT replaces the extras,
                // so a second run replaces each fixture's earlier alarm instead of adding another
                // one. If a start already lies within the offset, the trigger time is in the past,
                // and AlarmManager fires such an alarm at once.
                alarmManager.set(AlarmManager.RTC_WAKEUP, startTime - C.Const.NOTIFICATION_OFFSET,
                        PendingIntent.getBroadcast(context, fixture.id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            } while (c.moveToNext());
        }
        c.close();
    }

    public static void cancelNotification(Context context, Fixture fixture) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // PendingIntent matching ignores extras, so an Intent that names only AlarmReceiver, with
        // the same fixture id, finds the alarm set above.
        alarmManager.cancel(PendingIntent.getBroadcast(context, fixture.id, new Intent(context, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
