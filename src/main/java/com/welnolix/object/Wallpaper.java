/*
 * Holds one wallpaper record and derives where its images are cached on disk. It is filled either
 * from a local database cursor, by column name, or by Gson from a server response, by field name.
 * The publish date gives a Julian day that names the cache folder. The id, modified value and
 * orientation name the file inside it, so a new modified value points to a new file.
 */
package com.welnolix.object;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;

import com.welnolix.C;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;

public class Wallpaper {

    private int id;
    private int link_type_id;
    private String extension_id;

    private String title;
    private String description;
    private String url;
    private String url_android;
    private String full_landscape;
    private String full_portrait;
    private String thumbnail;
    private String linktitle;
    private String modified;
    private String publishdate;
    private String colorcode;


    public Wallpaper() {
    }

    /**
     * Reads by column name, so column order does not matter. url_android and thumbnail are not
     * read here and stay null, which makes getUrl fall back to url.
     */
    public Wallpaper(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex("_id"));
        link_type_id = cursor.getInt(cursor.getColumnIndex("link_type_id"));
        url = cursor.getString(cursor.getColumnIndex("url"));
        full_landscape = cursor.getString(cursor.getColumnIndex("full_landscape"));
        full_portrait = cursor.getString(cursor.getColumnIndex("full_portrait"));
        publishdate = cursor.getString(cursor.getColumnIndex("publish_date"));
        modified = cursor.getString(cursor.getColumnIndex("modified"));
        title = cursor.getString(cursor.getColumnIndex("title"));
        description = cursor.getString(cursor.getColumnIndex("description"));
        colorcode = cursor.getString(cursor.getColumnIndex("colorcode"));
        extension_id = cursor.getString(cursor.getColumnIndex("extension_id"));
        linktitle = cursor.getString(cursor.getColumnIndex("link_title"));
    }

    public int getId() {
        return id;
    }

    public int getLink_type_id() {
        return link_type_id;
    }

    public String getExtension_id() { return extension_id; }

    public String getLinktitle() { return linktitle; }

    public String getPublishdate() {
        return publishdate;
    }

    /**
     * Prefers url_android when it is non-empty, otherwise returns url.
     */
    public String getUrl() { return url_android != null && url_android.length() != 0 ? url_android : url; }

    public String getModified() { return modified; }

    public String getFull_portrait() {
        return full_portrait;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getFull_landscape() {
        return full_landscape;
    }

    public String getDescription() {
        return description;
    }

    public String getColorcode() {
        return colorcode;
    }

    public long getJulianDay() {
        // publishdate must be a bare date such as yyyy-MM-dd, because a time and offset are
        // appended to it. Pinning it to noon UTC gives the same day number whatever the device's
        // time zone.
        return DateTimeUtils.toJulianDayNumber(DateTime.parse(this.publishdate + "T12:00:00.000+00:00").getMillis());
    }

    public File getCacheDir(Context context) {
        // CACHE_DIR_NAME is formatted with the Julian day, so wallpapers published on the same day
        // share one folder.
        return new File(context.getCacheDir(), String.format(C.Const.CACHE_DIR_NAME, getJulianDay()));
    }

    public File getCachedWallpaper(Context context, int orientation) {
        // Any orientation other than portrait, undefined included, selects the landscape name.
        return new File(this.getCacheDir(context), String.format(C.Const.CACHE_FILE_NAME, this.id, this.modified, orientation == Configuration.ORIENTATION_PORTRAIT ? C.Const.PORTRAIT : C.Const.LANDSCAPE));
    }
}
