/*
 * Lists the phone's calendars from CalendarHandler and flips a calendar's visible flag in the
 * calendar provider when its row is tapped. After each write the list is rebuilt from a fresh
 * query, so the state shown always comes from the provider and not from the tapped object.
 */
package com.welnolix.activity;

import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welnolix.R;
import com.welnolix.adapter.CalendarsAdapter;
import com.welnolix.handler.CalendarHandler;
import com.welnolix.object.Calendar;

/**
 * The phone's calendars with their visibility boxes; a tap shows or hides a calendar's events.
 */
public class CalendarsActivity extends BetterWallpaperActivity implements AdapterView.OnItemClickListener {

    private ListView list;
    private CalendarsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendars_activity);
        list = (ListView) findViewById(R.id.list);
        list.setOnItemClickListener(this);
        showCalendars();
    }

    private void showCalendars() {
        // A new adapter over a new query on every call. The false flag and the row layout are
        // passed to CalendarsAdapter as they stand.
        adapter = new CalendarsAdapter(this, CalendarHandler.getInstance().getCalendars(), false, R.layout.row_calender_spinner_item);
        list.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Calendar calendar = adapter.getItem(position);
        ContentValues values = new ContentValues();
        // Writes the opposite of the value read: a visible calendar becomes 0 and a hidden one
        // becomes 1.
        values.put(CalendarContract.Calendars.VISIBLE, calendar.visible ? 0 : 1);
        // Updates only that calendar's row, addressed by its id.
        getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, calendar.id), values, null, null);
        showCalendars();
    }

    @Override
    public int getMenuButtonId() {
        return R.id.menu_calendars;
    }
}
