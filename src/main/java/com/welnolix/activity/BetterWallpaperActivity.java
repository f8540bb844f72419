/*
 * Paints the window with a wallpaper from the Database's most recent list at
 * app.getWallpaperIndex(), and tints the menu buttons with that wallpaper's colour. While the
 * screen is resumed, a main-thread Handler runs rotation, which asks app.nextWallpaper for the
 * next change time and reposts itself. A WALLPAPERS_LOADED broadcast reloads the picture. Both the
 * rotation and the receiver start in onResume and stop in onPause, so a paused screen neither
 * rotates nor listens.
 */
package com.welnolix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import com.welnolix.C;
import com.welnolix.Database;
import com.welnolix.object.Wallpaper;

import java.io.File;
import java.util.List;

/**
 * A screen with the current wallpaper behind it. It reloads the wallpaper when new ones have
 * loaded, keeps the rotation going and colours the menu buttons with the wallpaper's colour.
 */
public abstract class BetterWallpaperActivity extends SlidingMenuActivity {

    /**
     * Bound to the main looper, so rotation runs on the UI thread.
     */
    private final Handler rotationHandler = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver wallpapersLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadWallpaper();
        }
    };

    private final Runnable rotation = new Runnable() {
        @Override
        public void run() {
            long next = app.nextWallpaper();
            long now = System.currentTimeMillis();
            // A time that is not in the future comes back when there is nothing to rotate.
            rotationHandler.postDelayed(this, next > now ? next - now : C.Const.WALLPAPER_ROTATION_INTERVAL);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(wallpapersLoaded, new IntentFilter(C.Broadcast.WALLPAPERS_LOADED));
        loadWallpaper();
        // The first run happens at once and schedules the next one itself.
        rotation.run();
    }

    @Override
    protected void onPause() {
        // Pending runs are removed first, so a queued run cannot repost itself after the pause.
        rotationHandler.removeCallbacks(rotation);
        unregisterReceiver(wallpapersLoaded);
        super.onPause();
    }

    /**
     * Shows the cached file of the wallpaper at the app's index, for the current orientation.
     */
    @SuppressWarnings("deprecation")
    protected void loadWallpaper() {
        List<Wallpaper> wallpapers = Database.getInstance(this).getMostRecentWallpapers();
        int index = app.getWallpaperIndex();
        // With no list, or an index past its end (for example index 3 of 2 wallpapers), both the
        // background and the colours stay as they were.
        if (wallpapers == null || index >= wallpapers.size()) {
            return;
        }
        Wallpaper wallpaper = wallpapers.get(index);
        File file = wallpaper.getCachedWallpaper(this, getResources().getConfiguration().orientation);
        // When the cached file for this orientation is absent, the previous background stays, but
        // the colours are still applied.
        if (file.exists()) {
            getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeFile(file.getPath())));
        }
        try {
            // Color.parseColor throws IllegalArgumentException on an unparsable colour string. The
            // exception is caught so it leaves the background already set.
            setMenuButtonBackgrounds(Color.parseColor(wallpaper.getColorcode()));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
