package com.welnolix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welnolix.object.WelnolixResponse;
import com.welnolix.object.Fixture;
import com.welnolix.object.Wallpaper;
import com.welnolix.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Singleton data layer over three SQLite tables: wallpaper, extension and event. Every public
 * method except updateEvent opens the connection before its first query.
 */
public class Database
{
    private static Database instance;
    private SQLiteDatabase db;
    private Context context;

    /**
     * The one instance is created on the first call. Each later call replaces its context, so the
     * next helper built by openDatabase uses the newest context.
     */
    public static Database getInstance(Context ctx) {
        if (instance == null) {
            instance = new Database();
        }

        /**
         * Set the latest app context
         */
        instance.context = ctx;
        return instance;
    }

    /**
     * A new helper is built only when there is no handle or the old one was closed. An open handle
     * is reused even if the context has changed since.
     */
    public void openDatabase() {
        if (db == null || !db.isOpen()) {
            LocalStorage localStorage = new LocalStorage(context);
            db = localStorage.getWritableDatabase();
        }
    }

    /**
     * replace() removes any row with the same _id and inserts this one, so the stored wallpaper is
     * overwritten as a whole, not merged. A null in any of these NOT NULL columns stops the row
     * from being written.
     */
    public void updateWallpaper(Wallpaper wallpaper) {
        openDatabase();

        ContentValues args = new ContentValues();
        args.put("_id", wallpaper.getId());
        args.put("title", wallpaper.getTitle());
        args.put("description", wallpaper.getDescription());
        args.put("colorcode", wallpaper.getColorcode());
        args.put("link_type_id", wallpaper.getLink_type_id());
        args.put("link_title", wallpaper.getLinktitle());
        args.put("publish_date",wallpaper.getPublishdate());
        args.put("julian_day",wallpaper.getJulianDay());
        args.put("extension_id", wallpaper.getExtension_id());
        args.put("url", wallpaper.getUrl());
        args.put("modified", wallpaper.getModified());
        args.put("full_landscape", wallpaper.getFull_landscape());
        args.put("full_portrait", wallpaper.getFull_portrait());
        args.put("thumbnail", wallpaper.getThumbnail());
        db.replace("wallpaper", null, args);
    }

    /**
     * Updates wallpapers in database
     */
    public void updateWallpapers(List<Wallpaper> wallpapers) {
        openDatabase();

        // One transaction commits the whole batch together instead of once per row. The
        // openDatabase call inside updateWallpaper reuses this open handle.
        db.beginTransaction();
        for (Wallpaper wallpaper : wallpapers) {
            updateWallpaper(wallpaper);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }


    /**
     * Returns null, not an empty list, when nothing matches. With exactly one extension row, every
     * wallpaper up to today is returned, newest day first. Otherwise only the latest julian day on
     * or before today is returned.
     */
    public List<Wallpaper> getMostRecentWallpapers()
    {
        openDatabase();

        /**
         * Return result
         */
        List<Wallpaper> result = null;

        long julianDay = Utils.getJulianDayNumberForDate(DateTime.now());
        String selection = "julian_day = (SELECT MAX(julian_day) FROM wallpaper WHERE julian_day<=?)";
        // getExtensionCount counts all extension rows, whatever their is_added value.
        if (getExtensionCount() == 1) {
            selection = "julian_day <= ?";
        }

        /**
         * Query through database and put wallpaper details to objects
         */
        Cursor c = db.query("wallpaper", null, selection, new String[]{String.valueOf(julianDay)}, null, null, "julian_day DESC, _id ASC");
        if (c.moveToFirst()) {
            result = new ArrayList<Wallpaper>();
            do {
                Wallpaper wp = new Wallpaper(c);
                result.add(wp);
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * @return A cursor with most recent wallpapers (much like in getMostRecentWallpapers)
     */
    public Cursor getMostRecentWallpapersCursor()
    {
        openDatabase();

        /**
         * Query through database for the most recent wallpapers
         */
        long julianDay = Utils.getJulianDayNumberForDate(DateTime.now());
        String selection = "julian_day = (SELECT MAX(julian_day) FROM wallpaper WHERE julian_day<=?)";
        if (getExtensionCount() == 1) {
            selection = "julian_day <= ?";
        }
        return db.query("wallpaper", null, selection, new String[]{String.valueOf(julianDay)}, null, null, "julian_day DESC, _id ASC");
    }

    public long getMaxJulian()
    {
        openDatabase();

        /**
         * Result value
         */
        long result = 0;

        /**
         * Query through database and return highest julian day available
         */
        long julianDay = Utils.getJulianDayNumberForDate(DateTime.now());
        // With one extension the cutoff moves back MAX_HISTORY_IN_DAYS. The result is then the
        // highest day on or before that earlier date.
        if (getExtensionCount() == 1) {
            /**
             * In case just 1 extension is installed, scroll back MAX_HISTORY_IN_DAYS
             */
            julianDay = Utils.getJulianDayNumberForDate(DateTime.now().minusDays(C.Const.MAX_HISTORY_IN_DAYS));
        }
        // An aggregate query returns one row even when nothing qualifies, and that row then holds
        // NULL.
        Cursor c = db.query("wallpaper", new String[] { "MAX(julian_day)" }, "julian_day<=?", new String[] { String.valueOf(julianDay) }, null, null, null);
        if (c.moveToFirst()) {
            result = c.getLong(0);
        }
        c.close();
        return result;
    }

    /**
     * Uses the same selection as getMostRecentWallpapers, so the count equals that list's size, or
     * 0 where the list is null.
     */
    public int getWallpaperCount()
    {
        openDatabase();

        /**
         * Result value
         */
        int result = 0;

        /**
         * Query through database and count the most recent wallpapers
         */
        long julianDay = Utils.getJulianDayNumberForDate(DateTime.now());
        String selection = "julian_day = (SELECT MAX(julian_day) FROM wallpaper WHERE julian_day<=?)";
        if (getExtensionCount() == 1) {
            selection = "julian_day <= ?";
        }
        Cursor c = db.query("wallpaper", new String[] { "COUNT(_id)" }, selection, new String[]{String.valueOf(julianDay)}, null, null, null);
        if (c.moveToFirst()) {
            result = c.getInt(0);
        }
        c.close();
        return result;
    }

    public void removeWallpapersForExtension(String extension) {
        openDatabase();
        int removed = db.delete("wallpaper", "extension_id=?", new String[] {extension});
        Debug.print("Removed " + removed + " wallpapers for extension " + extension);
    }

    /**
     * Keeps the latest julian day on or before the cutoff and everything newer. With one extension
     * the cutoff lies MAX_HISTORY_IN_DAYS back, so that much history survives.
     */
    public void purgeOldWallpapers()
    {
        openDatabase();

        /**
         * Delete wallpapers older than the highest julian day available
         */
        long julianDay = Utils.getJulianDayNumberForDate(DateTime.now());

        /**
         * In case just 1 extension is installed, scroll back MAX_HISTORY_IN_DAYS
         */
        if (getExtensionCount() == 1) {
            julianDay = Utils.getJulianDayNumberForDate(DateTime.now().minusDays(C.Const.MAX_HISTORY_IN_DAYS));
        }

        // If no row lies on or before the cutoff, the subquery yields NULL and the comparison
        // deletes nothing.
        int purged = db.delete("wallpaper", "julian_day<(SELECT MAX(julian_day) FROM wallpaper WHERE julian_day<=?)",  new String[] { String.valueOf(julianDay) });
        Debug.print("Purged " + purged + " wallpapers.");
    }

    // Retrieves all wallpapers in database
    public List<Wallpaper> getAllWallpapers()
    {
        openDatabase();

        // Result value
        List<Wallpaper> result = null;

        // Query through database and put wallpapers to objects
        Cursor c = db.query("wallpaper", null, null, null, null, null, null);
        if (c.moveToFirst()) {
            result = new ArrayList<Wallpaper>();
            do {
                Wallpaper wp = new Wallpaper(c);
                result.add(wp);
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * Returns null when the table is empty.
     */
    public Wallpaper getWallpaper() {
        openDatabase();

        // Result value
        Wallpaper wp = null;

        Cursor c = db.query("wallpaper", null, null, null, null, null, null);
        if (c.moveToLast()) {
            wp = new Wallpaper(c);
        }
        c.close();
        return wp;
    }

    /**
     * The row is keyed by extension id. sort_order takes ext.order, which replaceExtensions sets
     * to the list position.
     */
    public void replaceExtension(WelnolixResponse.Extension ext) {
        openDatabase();

        ContentValues values = new ContentValues();
        values.put("_id", ext.id);
        values.put("title", ext.title);
        values.put("thumbnail", ext.thumbnail);
        values.put("highlight_id", ext.highlight_id);
        values.put("logo_id", ext.logo_id);
        values.put("suggested", ext.suggested);
        values.put("description", ext.description);
        values.put("sort_order", ext.order);
        values.put("is_added", ext.is_subscribed);
        values.put("premium", ext.premium);
        values.put("action", ext.action);
        db.replace("extension", null, values);
    }

    public void toggleExtension(String id, boolean enable) {
        openDatabase();
        ContentValues values = new ContentValues();
        values.put("is_added", enable ? 1 : 0);
        db.update("extension", values, "_id=?", new String[] {id});

        // Deleted wallpapers are not restored by enabling the extension again.
        if (!enable) {
            int deleted = db.delete("wallpaper", "extension_id=?", new String[]{id});
            Debug.print("Deleted " + deleted + " wallpapers because of disabling: " + id);
        }
    }

    /**
     * The starting value of 1 applies only if the cursor is empty. An empty table yields one row
     * holding 0.
     */
    public int getExtensionCount() {
        int total = 1;
        openDatabase();
        Cursor c = db.query("extension", new String[] { "COUNT(_id)" }, null, null, null, null, null);
        if (c.moveToFirst()) {
            total = c.getInt(0);
        }
        c.close();
        return total;
    }

    /**
     * A null list leaves the table untouched, while an empty list clears it. The delete and the
     * inserts are committed together.
     */
    public void replaceExtensions(List<WelnolixResponse.Extension> extensions) {
        if (extensions != null) {
            openDatabase();
            db.beginTransaction();
            /**
             * Delete all, without warning
             */
            db.delete("extension", null, null);

            for (int i = 0; i < extensions.size(); i++) {
                WelnolixResponse.Extension extension = extensions.get(i);
                // This overwrites order on the caller's objects with their index in the list.
                extension.order = i;
                replaceExtension(extension);
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * The caller must close the returned cursor.
     */
    public Cursor getExtensions() {
        openDatabase();
        return db.query("extension", new String[] { "*" }, null, null, null, null, "sort_order ASC");
    }

    public List<Fixture> getEvents(boolean onlySelected) {
        openDatabase();
        // is_visible is written as 0 or 1, so ">0" picks visible events and ">-1" picks every
        // event.
        Cursor c = db.query("event", null, "is_visible>?", new String[] { onlySelected ? "0" : "-1" }, null, null, "dtstart");
        ArrayList<Fixture> events = new ArrayList<Fixture>();

        if (c.moveToFirst()) {
            do {
                events.add(new Fixture(c));
            } while (c.moveToNext());
        }

        c.close();
        return events;
    }

    /**
     * This method starts no transaction itself; updateEvents wraps its calls. is_visible is not in
     * values, so an existing event keeps its stored visibility and a new row gets the default 0.
     */
    public void updateEvent(Fixture event, long processTime) {
        ContentValues values = new ContentValues();
        values.put("_id", event.id);
        values.put("uid", event.uid);
        values.put("dtstart", event.getStartDate().getMillis());
        values.put("dtend", event.getEndDate().getMillis());
        values.put("summary", event.summary);
        values.put("category", event.category);
        values.put("calendar_icon", event.calendar_icon);
        values.put("last_update", processTime);

        openDatabase();

        /**
         * See if this event is already there
         */
        Cursor c = db.query("event", new String[] {"_id"}, "_id=?", new String[] {String.valueOf(event.id)}, null, null, null);
        if (c.moveToFirst()) {
            db.update("event", values, "_id=?", new String[]{String.valueOf(event.id)});
        } else {
            db.insert("event", null, values);
        }
        c.close();
    }

    public void updateEvents(List<Fixture> events) {
        openDatabase();
        // Every event in this batch gets the same last_update, so the delete below removes exactly
        // the rows this call did not touch. An empty list removes every event stored with an
        // earlier stamp.
        long processTime = System.currentTimeMillis();

        db.beginTransaction();
        for (Fixture event : events) {
            updateEvent(event, processTime);
        }

        /**
         * Delete events that were not part of this update
         */
        db.delete("event", "last_update<?",  new String[] { String.valueOf(processTime) });
        db.setTransactionSuccessful();
        db.endTransaction();
    }


    public List<Fixture> getEvents(DateTime day)
    {
        openDatabase();

        // Query through database and put events to objects
        Cursor c = db.query("event", null, "dtstart>=? AND dtstart<?", new String[]{String.valueOf(day.withTimeAtStartOfDay().getMillis()), String.valueOf(day.withTimeAtStartOfDay().plusDays(1).getMillis())}, null, null, "dtstart ASC");
        ArrayList<Fixture> events = new ArrayList<Fixture>();

        if (c.moveToFirst()) {
            do {
                events.add(new Fixture(c));
            } while (c.moveToNext());
        }

        c.close();
        return events;
    }

    public int getEventCount(DateTime day)
    {
        openDatabase();
        int result = 0;

        // Query through database and count the events of the day
        Cursor c = db.query("event", new String[] { "count(*)" }, "dtstart>=? AND dtstart<?", new String[]{String.valueOf(day.withTimeAtStartOfDay().getMillis()), String.valueOf(day.withTimeAtStartOfDay().plusDays(1).getMillis())}, null, null, null);

        if (c.moveToFirst()) {
            result = c.getInt(0);
        }

        c.close();
        return result;
    }

    /**
     * Only visible events whose start is still in the future are returned. The caller closes the
     * cursor.
     */
    public Cursor getScheduledEvents() {
        openDatabase();
        return db.query("event", null, "is_visible=1 AND dtstart>?", new String[]{String.valueOf(System.currentTimeMillis())}, null, null, null);
    }

    public void setEventVisible(int eventId, boolean visible) {
        openDatabase();
        ContentValues values = new ContentValues();
        values.put("is_visible", visible ? 1 : 0);
        db.update("event", values, "_id=?", new String[] { String.valueOf(eventId) });
    }

    /**
     * Returns epoch millis for the start of the day before the earliest wallpaper's publish_date,
     * in the default zone. It falls back to now when the table is empty or the date does not
     * parse.
     */
    public long getHistoryOffset()
    {
        openDatabase();
        long result = System.currentTimeMillis();
        Cursor c = db.query("wallpaper",  new String[] { "publish_date" }, null, null, null, null, "julian_day ASC", "1");
        if (c.moveToFirst()) {
            String result_str = c.getString(0);
            try {
                // The pattern's 10 characters match the VARCHAR(10) publish_date column.
                DateTimeFormatter sqliteTimestamp = DateTimeFormat.forPattern("yyyy-MM-dd");
                result = sqliteTimestamp.parseDateTime(result_str).minusDays(1).getMillis();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        c.close();
        return result;
    }

    private static class LocalStorage extends SQLiteOpenHelper {

        /**
         * Raise this with every schema change and add a matching case to onUpgrade.
         */
        private static final int DB_VERSION = 3;
        private static final String DB_NAME = "welnolix.db";

        public LocalStorage(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * Builds the current schema directly, so onUpgrade never runs on a fresh install.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = "CREATE TABLE \"wallpaper\" " +
                    "(\"_id\" INTEGER PRIMARY KEY  NOT NULL , " +
                    "\"title\" TEXT NOT NULL , " +
                    "\"description\" TEXT NOT NULL , " +
                    "\"colorcode\" VARCHAR(9) NOT NULL , " +
                    "\"link_type_id\" INTEGER NOT NULL , " +
                    "\"link_title\" STRING NOT NULL , " +
                    "\"url\" TEXT NOT NULL , " +
                    "\"publish_date\" VARCHAR(10) NOT NULL , " +
                    "\"julian_day\" INTEGER NOT NULL , " +
                    "\"extension_id\" TEXT NOT NULL , " +
                    "\"modified\" VARCHAR(19) NOT NULL , " +
                    "\"full_landscape\" TEXT NOT NULL , " +
                    "\"full_portrait\" TEXT NOT NULL , " +
                    "\"thumbnail\" TEXT NOT NULL )";
            db.execSQL(sql);



            // is_added, premium and action carry the same defaults here as in onUpgrade, so
            // upgraded and fresh tables match.
            sql = "CREATE TABLE \"extension\" (" +
                    "\"_id\" TEXT PRIMARY KEY  NOT NULL , " +
                    "\"title\" TEXT NOT NULL , " +
                    "\"description\" TEXT NOT NULL , " +
                    "\"suggested\" TEXT NOT NULL , " +
                    "\"logo_id\" TEXT NULL , " +
                    "\"highlight_id\" TEXT NULL , " +
                    "\"sort_order\" INTEGER NOT NULL , " +
                    "\"thumbnail\" TEXT NULL ," +
                    "\"is_added\" INTEGER NOT NULL DEFAULT 0, " +
                    "\"premium\" INTEGER NOT NULL DEFAULT 0, " +
                    "\"action\" INTEGER NOT NULL DEFAULT 0)";
            db.execSQL(sql);

            // dtstart, dtend and last_update hold epoch milliseconds.
            sql = "CREATE TABLE \"event\" (" +
                    "\"_id\" TEXT PRIMARY KEY  NOT NULL , " +
                    "\"uid\" TEXT NOT NULL , " +
                    "\"dtstart\" REAL NOT NULL , " +
                    "\"dtend\" REAL NOT NULL , " +
                    "\"summary\" TEXT NOT NULL , " +
                    "\"category\" TEXT NOT NULL , " +
                    "\"calendar_icon\" TEXT NOT NULL , " +
                    "\"is_visible\" INTEGER NOT NULL DEFAULT 0 , " +
                    "\"last_update\" REAL NOT NULL DEFAULT 0 )";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Debug.print("Upgrading db from " + oldVersion + " to " + newVersion);
            // Cases fall through on purpose. A version-1 database gets all three columns, and a
            // version-2 database gets only premium and action.
            switch (oldVersion) {
                case 1:
                    String sql = "ALTER TABLE extension ADD COLUMN is_added INTEGER NOT NULL DEFAULT 0;";
                    db.execSQL(sql);
                case 2:
                    sql = "ALTER TABLE extension ADD COLUMN premium INTEGER NOT NULL DEFAULT 0;";
                    db.execSQL(sql);
                    sql = "ALTER TABLE extension ADD COLUMN action INTEGER NOT NULL DEFAULT 0;";
                    db.execSQL(sql);

            }
        }
    }

}
