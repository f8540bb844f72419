/*
 * Shows a ribbon of days beside the events of one chosen day, and sends every day change through
 * showDay so both adapters stay on the same date. The start day comes from the intent's
 * C.Extra.DATE extra, or today when it is missing, and the days list is then scrolled to that
 * day's row. Tapping an event opens the editor, and a recurring event first asks how to edit it.
 * Returns from the add or edit screens, and C.Broadcast.CALENDAR_CHANGED broadcasts, reload the
 * events adapter. The receiver is registered in onCreate and unregistered in onDestroy, so it
 * lives exactly as long as the activity.
 */
package com.welnolix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welnolix.C;
import com.welnolix.R;
import com.welnolix.adapter.DaysAdapter;
import com.welnolix.adapter.EventsAdapter;
import com.welnolix.fragment.EditRecurringEventDialog;
import com.welnolix.object.Instance;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * The launcher: a ribbon of days beside the chosen day's calendar events and fixtures.
 */
public class AgendaDayActivity extends BetterWallpaperActivity {

    private ListView daysList;
    private ListView eventsList;
    private DaysAdapter daysAdapter;
    private EventsAdapter eventsAdapter;

    /**
     * Registered for the whole life of the activity rather than only while it is resumed, so the
     * events also refresh while another screen covers this one.
     */
    private final BroadcastReceiver calendarChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // eventsAdapter is assigned in onCreate before the receiver is registered, so it is
            // set whenever a broadcast can arrive.
            eventsAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agenda_day_activity);

        daysAdapter = new DaysAdapter(this);
        daysList = (ListView) findViewById(R.id.days);
        daysList.setAdapter(daysAdapter);
        daysList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The days adapter hands out the DateTime of the tapped row, which becomes the day
                // shown.
                showDay(daysAdapter.getItem(position));
            }
        });

        eventsAdapter = new EventsAdapter(this);
        eventsList = (ListView) findViewById(R.id.eventlist);
        eventsList.setAdapter(eventsAdapter);
        eventsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openInstance(eventsAdapter.getItem(position));
            }
        });

        // A missing extra gives null, and the screen then opens on today.
        DateTime day = (DateTime) getIntent().getSerializableExtra(C.Extra.DATE);
        showDay(day == null ? DateTime.now() : day);
        // Today's row is DATE_WINDOW, and the selected row is offset from it by whole days. For
        // example, a date two days ahead selects DATE_WINDOW + 2, and yesterday selects
        // DATE_WINDOW - 1. Both ends are cut to midnight so that the time of day cannot shorten
        // the count. The date is read back from eventsAdapter, which showDay has just set.
        daysList.setSelection(DaysAdapter.DATE_WINDOW + Days.daysBetween(DateTime.now().withTimeAtStartOfDay(),
                eventsAdapter.getDate().withTimeAtStartOfDay()).getDays());
        // The "position" extra restores the scroll of the event list; without it the list starts
        // at the top.
        eventsList.setSelection(getIntent().getIntExtra("position", 0));

        findViewById(R.id.addeventbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new event is offered on the day currently shown, not on today.
                startActivityForResult(new Intent(AgendaDayActivity.this, AddEventActivity.class)
                        .putExtra(C.Extra.DATE, eventsAdapter.getDate()), C.Request.ADD_EVENT);
            }
        });
        registerReceiver(calendarChanged, new IntentFilter(C.Broadcast.CALENDAR_CHANGED));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate, because unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        unregisterReceiver(calendarChanged);
        super.onDestroy();
    }

    @Override
    public int getMenuButtonId() {
        return R.id.menu_calendar_day;
    }

    private void showDay(DateTime day) {
        daysAdapter.setSelectedDate(day);
        // The events adapter always gets the day at midnight, while the days adapter gets the
        // value as passed.
        eventsAdapter.setDate(day.withTimeAtStartOfDay());
        eventsAdapter.notifyDataSetChangedSoft();
    }

    /**
     * Calendar events open in the editor, a recurring one after asking how to edit it.
     */
    private void openInstance(final Instance instance) {
        // Fixtures are not rows of the calendar provider, so tapping one does nothing.
        if (instance.fixture != null) {
            return;
        }
        if (!instance.isRecurring()) {
            startActivityForResult(AddEventActivity.getEditIntent(this, instance.eventId), C.Request.EDIT_EVENT);
            return;
        }
        EditRecurringEventDialog dialog = new EditRecurringEventDialog();
        dialog.setListener(new EditRecurringEventDialog.RecurringEventListener() {
            @Override
            public void editRecurring(EditRecurringEventDialog.TYPE type) {
                // FROM_THE_BEGINNING edits the whole series by event id. Any other choice also
                // passes this occurrence's begin and end.
                Intent intent = type == EditRecurringEventDialog.TYPE.FROM_THE_BEGINNING
                        ? AddEventActivity.getEditIntent(AgendaDayActivity.this, instance.eventId)
                        : AddEventActivity.getEditIntent(AgendaDayActivity.this, instance.eventId, instance.begin, instance.end);
                startActivityForResult(intent, C.Request.EDIT_EVENT);
            }
        });
        dialog.show(getSupportFragmentManager(), "recurring");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads whatever the request or result code was, so a cancelled edit also triggers a
        // refresh.
        eventsAdapter.notifyDataSetChanged();
    }
}
