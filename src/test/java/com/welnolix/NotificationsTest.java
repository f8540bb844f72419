/*
 * Checks the alarm, push and widget paths end to end under Robolectric. AlarmReceiver, GCMService
 * and WidgetListService are invoked directly, and the test reads back what the shadow
 * AlarmManager, NotificationManager and AppWidgetManager recorded. Fixtures get alarms by being
 * stored and made visible in the Database, then scheduled when a boot broadcast arrives. A fired
 * alarm's saved intent is passed back to the receiver to produce the notification. Push tests need
 * wallpapers stored per channel, and the widget test needs a calendar event and a cached wallpaper
 * file.
 */
package com.welnolix;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.welnolix.object.Fixture;
import com.welnolix.object.Wallpaper;
import com.welnolix.receiver.AlarmReceiver;
import com.welnolix.service.GCMService;
import com.welnolix.service.WidgetListService;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Fixture alarms and their notifications, push messages and the home-screen widget.
 */
public class NotificationsTest extends AppTestCase {

    /**
     * Returns the alarms the app has set, as recorded by Robolectric's AlarmManager shadow.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private List<Notification> notifications() {
        return Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Builds a fixture with an explicit start and icon. Milliseconds are zeroed so the expected
     * trigger time can be computed exactly.
     */
    private static Fixture fixture(int id, DateTime start, String icon) {
        Fixture f = new Fixture("Match " + id, start.withMillisOfSecond(0), "Radio Two");
        f.id = id;
        f.uid = "u" + id;
        f.calendar_icon = icon;
        return f;
    }


    @Test
    public void bootSchedulesTheVisibleFixturesAndTheAlarmShowsANotificationWithShareAndJoin() {
        DateTime start = DateTime.now().plusHours(2);
        Database db = Database.getInstance(app);
        // Fixture 7 is visible and upcoming, and 8 is upcoming but not visible. Fixture 9 is
        // visible but started an hour ago. Only 7 is expected to get an alarm.
        db.updateEvents(Arrays.asList(fixture(7, start, "109"), fixture(8, start.plusHours(1), "400"),
                fixture(9, DateTime.now().minusHours(1), "400")));
        db.setEventVisible(7, true);
        db.setEventVisible(9, true);

        new AlarmReceiver().onReceive(app, new Intent("android.intent.action.BOOT_COMPLETED"));
        assertEquals(1, alarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        // The alarm is set five minutes (300000 ms) before the zeroed start.
        assertEquals(start.withMillisOfSecond(0).getMillis() - 5 * 60 * 1000, alarm.triggerAtTime);

        // The saved intent of the pending intent is what the system would deliver. Passing it to
        // onReceive stands in for the alarm going off.
        Intent fired = Shadows.shadowOf(alarm.operation).getSavedIntent();
        new AlarmReceiver().onReceive(app, fired);
        Notification n = notifications().get(0);
        assertEquals("Match 7", n.extras.getString(Notification.EXTRA_TITLE));
        // The notification text joins the channel, the short start time and the title.
        assertEquals("Radio Two - " + DateTimeFormat.shortTime().print(start) + ": Match 7",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, n.actions.length);
        // The first action shares the fixture and the second opens an ACTION_VIEW intent. This
        // radio channel gets the radio share text.
        Intent share = Shadows.shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(app.getString(R.string.share_text_radio, "Match 7", "Radio Two"), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Intent.ACTION_VIEW, Shadows.shadowOf(n.actions[1].actionIntent).getSavedIntent().getAction());
    }

    @Test
    public void aTelevisionAlarmSharesTheTelevisionTextWhenALaterAlarmSharesItsOwn() {
        new AlarmReceiver().onReceive(app, new Intent().putExtra("title", "Derby").putExtra("channel", "TV One")
                .putExtra("icon", "icon_400_white").putExtra("id", 3));
        new AlarmReceiver().onReceive(app, new Intent().putExtra("title", "Final").putExtra("channel", "Radio Two")
                .putExtra("icon", "icon_109_white").putExtra("id", 4));
        // Notification 3 is captured before a later TV alarm is posted. The assertions below check
        // that it keeps its own TV share text after later notifications appear.
        Notification n = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
        // This intent has no icon extra, yet it still produces a notification titled with its
        // title extra.
        new AlarmReceiver().onReceive(app, new Intent().putExtra("title", "Quiz").putExtra("channel", "TV One").putExtra("id", 5));
        assertEquals("Quiz", Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(5).extras.getString(Notification.EXTRA_TITLE));
        Intent share = Shadows.shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(app.getString(R.string.share_title_tv, "Derby"), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.share_text_tv, "Derby", "TV One"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPushMessagePicksThePushedWallpaperAndNotifies() throws Exception {
        channels("1", "2");
        Database.getInstance(app).updateWallpapers(list(wallpaper(101, "1", 0), wallpaper(201, "2", 0)));
        // The push extras name the channel and the wallpaper: wallpaper 201 on channel 2, the
        // second one stored.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("extension_id", "2")
                .putExtra("wallpaper_id", "201").putExtra("message", "A new wallpaper");

        Robolectric.buildIntentService(GCMService.class, push).create().handleIntent();
        // The pushed wallpaper becomes current at index 1, and the notification opens the app with
        // start_with_wallpaper set.
        assertEquals(1, app.getWallpaperIndex());
        Notification n = notifications().get(0);
        assertEquals("A new wallpaper", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(Shadows.shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra("start_with_wallpaper", false));
        long next = app.getSharedPreferences("welnolix_prefs", 0).getLong("next_rotation", 0);
        // The next rotation is pushed back to more than 19 minutes from now.
        assertTrue(next > System.currentTimeMillis() + 19 * 60 * 1000);

        // The same push without wallpaper_id sets the index back to 0.
        push.removeExtra("wallpaper_id");
        Robolectric.buildIntentService(GCMService.class, push).create().handleIntent();
        assertEquals(0, app.getWallpaperIndex());
    }

    @Test
    public void aPushErrorIsIgnoredAndTheReceiverHandsMessagesToTheService() {
        // A send_error message with a malformed wallpaper_id must post no notification.
        Intent error = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "send_error")
                .putExtra("wallpaper_id", "x");
        Robolectric.buildIntentService(GCMService.class, error).create().handleIntent();
        assertEquals(0, notifications().size());

        // A broadcast in the app's category reaches the receiver, which starts GCMService. Other
        // services may start first, so the loop skips them until it finds GCMService. It fails if
        // the queue runs empty before that.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.welnolix"));
        idle();
        Intent started;
        do {
            started = Shadows.shadowOf(app).getNextStartedService();
            assertNotNull(started);
        } while (started.getComponent() == null || !GCMService.class.getName().equals(started.getComponent().getClassName()));
        assertEquals("com.google.android.c2dm.intent.RECEIVE", started.getAction());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theWidgetShowsTodayAndItsEventsAndUpdatesWhenWallpapersLoad() throws Exception {
        // Inserts one event today, from 10:00 to 11:00 in calendar 1, for the widget's list.
        ContentValues event = new ContentValues();
        event.put("calendar_id", 1);
        event.put("title", "Dentist");
        event.put("eventLocation", "Town");
        event.put("dtstart", DateTime.now().withTime(10, 0, 0, 0).getMillis());
        event.put("dtend", DateTime.now().withTime(11, 0, 0, 0).getMillis());
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);

        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(AppWidget.class, R.layout.app_widget);
        View widget = widgets.getViewFor(id);
        // The widget title shows today in day, full month name and year form.
        assertEquals(DateTimeFormat.forPattern("d MMMM y").print(System.currentTimeMillis()),
                ((TextView) widget.findViewById(R.id.title)).getText().toString());
        // Before any wallpaper is cached, the widget shows a drawable 18 pixels wide.
        assertEquals(18, ((ImageView) widget.findViewById(R.id.wallpaper)).getDrawable().getIntrinsicWidth());

        Database.getInstance(app).updateWallpapers(list(wallpaper(101, "1", 0)));
        Wallpaper wp = Database.getInstance(app).getMostRecentWallpapers().get(0);
        wp.getCacheDir(app).mkdirs();
        // Writes a 4x4 PNG where the widget looks for the cached wallpaper. After
        // WALLPAPERS_LOADED the image is 4 pixels wide, which shows the widget reloaded from that
        // file.
        try (OutputStream out = new FileOutputStream(wp.getCachedWallpaper(app, 2))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        app.sendBroadcast(new Intent("WALLPAPERS_LOADED"));
        idle();
        assertEquals(4, ((ImageView) widgets.getViewFor(id).findViewById(R.id.wallpaper)).getDrawable().getIntrinsicWidth());

        // The list factory is driven by hand. onCreate loads today's events, and each row is
        // rendered by applying its RemoteViews to a container.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(WidgetListService.class).create().get()
                .onGetViewFactory(new Intent());
        rows.onCreate();
        assertEquals(1, rows.getCount());
        RemoteViews row = rows.getViewAt(0);
        View shown = row.apply(app, new FrameLayout(app));
        assertEquals("Dentist", ((TextView) shown.findViewById(R.id.title)).getText().toString());
        // Row times show start and end in 24-hour form, joined by a dash.
        assertEquals("10:00 - 11:00", ((TextView) shown.findViewById(R.id.date_start_till_end)).getText().toString());
    }
}
