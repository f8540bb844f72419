/*
 * Draws the home-screen agenda widget. Each update takes the newest wallpaper from Database as the
 * background. If there is none, it falls back to a bundled drawable or a one-pixel bitmap in the
 * accent colour. It then binds the list to WidgetListService and wires click targets to the
 * add-event, agenda and launcher activities. Updates come from the system's widget broadcasts and
 * from the app's CALENDAR_CHANGED and WALLPAPERS_LOADED broadcasts, which onReceive turns into a
 * full onUpdate over every placed widget. updateAppWidget builds a complete RemoteViews and pushes
 * it each time, so nothing carries over between updates.
 */
package com.welnolix;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.welnolix.activity.AddEventActivity;
import com.welnolix.activity.AgendaDayActivity;
import com.welnolix.object.Wallpaper;
import com.welnolix.service.WidgetListService;

import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Implementation of App Widget functionality.
 */
public class AppWidget extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The app's own broadcasts carry no widget ids, so the ids of every placed instance are
        // looked up here. Any other action goes to the superclass, which dispatches the system
        // update, delete and enable broadcasts to onUpdate and the other callbacks.
        if (C.Broadcast.CALENDAR_CHANGED.equals(intent.getAction()) || C.Broadcast.WALLPAPERS_LOADED.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidget.class));
            // Only a null array is skipped; an empty array reaches onUpdate, whose loop then does
            // nothing.
            if (appWidgetIds != null) {
                Debug.print("Updating widget(s) due to " + intent.getAction());
                onUpdate(context, appWidgetManager, appWidgetIds);
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetId);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void updateAppWidget(Context context, int appWidgetId) {
        // Only the first entry of the most recent wallpapers is used. A null or empty list leaves
        // wp null and sends the code to the fallback below.
        List<Wallpaper> wps = Database.getInstance(context).getMostRecentWallpapers();
        Wallpaper wp = null;
        if (wps != null && wps.size() != 0) {
            wp = wps.get(0);
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        Bitmap bitmap = null;
        if (wp != null) {
            // The landscape copy is decoded from its cache file. decodeFile returns null when the
            // file is missing or cannot be decoded, which also triggers the fallback.
            bitmap = BitmapFactory.decodeFile(wp.getCachedWallpaper(context, Configuration.ORIENTATION_LANDSCAPE).getAbsolutePath());
        }

        if (wp == null || bitmap == null) {
            Debug.print("No wallpaper loaded for widget");
            // getIdentifier returns 0 when the package has no drawable named default_bg, which
            // selects the accent-colour branch.
            int id = context.getResources().getIdentifier("default_bg","drawable", context.getPackageName());
            if (id != 0) {
                bitmap = BitmapFactory.decodeResource(context.getResources(),id);
            } else {
                // A colour is no image to decode: the widget gets a bitmap of that colour.
                bitmap = Bitmap.createBitmap(new int[]{context.getResources().getColor(R.color.accentColor)},
                        1, 1, Bitmap.Config.ARGB_8888);
            }
        }

        // decodeResource can still return null. In that case setImageViewBitmap is skipped and the
        // image view keeps whatever the layout gives it.
        if (bitmap != null) {
            Debug.print("Got the cached wallpaper for the widget");
            views.setImageViewBitmap(R.id.wallpaper, bitmap);
        }

        Intent svcIntent = new Intent(context, WidgetListService.class);
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                appWidgetId);
        // Setting the intent's own URI form as its data makes each widget's intent differ by id.
        // Intent equality ignores extras but compares data, so without this step every widget
        // could share one list adapter.
        svcIntent.setData(Uri.parse(svcIntent
                .toUri(Intent.URI_INTENT_SCHEME)));

        // Add an event button
        views.setOnClickPendingIntent(R.id.addeventbutton,
                PendingIntent.getActivity(context, 0, new Intent(
                                context, AddEventActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT));

        // ActionBar Logo
        views.setOnClickPendingIntent(R.id.logo, PendingIntent.getActivity(
                context, 0, new Intent(context, AgendaDayActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT));

        views.setRemoteAdapter(R.id.list, svcIntent);

        // Taps on list rows launch through this single template, merged with any fill-in intent a
        // row supplies, because collection rows cannot carry their own PendingIntents.
        views.setPendingIntentTemplate(R.id.list, PendingIntent.getActivity(
                context, 0, new Intent(context, AgendaDayActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT));

        // Refresh the list contents
        mgr.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list);

        // The pattern prints the day number without padding, the full month name in the default
        // locale, then the year.
        DateTimeFormatter formatter = DateTimeFormat
                .forPattern("d MMMM y");

        // The title is stamped at the time of this update, so it only moves to the new day when
        // the widget is next updated.
        views.setTextViewText(R.id.title,
                formatter.print(System.currentTimeMillis()));

        // Set the click on the wallpaper to launch the app
        views.setOnClickPendingIntent(R.id.wallpaper, PendingIntent
                .getActivity(context, 0, context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT));

        // Instruct the widget manager to update the widget
        mgr.updateAppWidget(appWidgetId, views);
    }
}
