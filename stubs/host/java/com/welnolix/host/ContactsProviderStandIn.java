/*
 * Host stand-in for the phone's contacts provider (authority com.android.contacts), which
 * Robolectric lacks: SQLite-backed contacts with a display name and an e-mail address, read
 * through the e-mail data URI. Used by the start and the tests only.
 */
package com.welnolix.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Unlike the Android contacts provider, query ignores the URI and the sort order and always reads
 * one flat table. Update and delete change nothing and return 0.
 */
public class ContactsProviderStandIn extends ContentProvider {

    /** The e-mail rows as the data URI shows them. */
    private static final String EMAILS = "(SELECT _id, _id AS contact_id, display_name, email AS data1 FROM contacts)";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, email TEXT)");
        return true;
    }

    /** Takes display_name and email. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("contacts", null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.rawQuery("SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection)) + " FROM " + EMAILS
                + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
