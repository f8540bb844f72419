/*
 * Lists matches from App.getMatches between now and a day later, each with a box that turns its
 * notification on or off. A box change is written to the Fixture, stored through
 * Database.setEventVisible and followed by a reschedule of all notifications. Unticking a box also
 * cancels that fixture's notification.
 */
package com.welnolix.activity;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.welnolix.App;
import com.welnolix.Database;
import com.welnolix.R;
import com.welnolix.adapter.BroadcastAdapter;
import com.welnolix.object.Fixture;
import com.welnolix.util.NotificationHelper;

import org.joda.time.DateTime;

/**
 * Today's and tomorrow's broadcasts, each with a box to be notified of it.
 */
public class BroadcastsActivity extends BetterWallpaperActivity implements CompoundButton.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.broadcasts_activity);
        BroadcastAdapter adapter = new BroadcastAdapter(App.getMatches(DateTime.now(), DateTime.now().plusDays(1)), this);
        // The activity listens to every box, and handles it in onCheckedChanged.
        adapter.setOnCheckedChangeListener(this);
        ((ListView) findViewById(R.id.eventlist)).setAdapter(adapter);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The cast relies on each box being tagged with its Fixture.
        Fixture fixture = (Fixture) buttonView.getTag();
        fixture.isVisible = isChecked;
        Database.getInstance(this).setEventVisible(fixture.id, isChecked);
        // Rebuilds the schedule for all fixtures. A notification that is already pending for an
        // unticked fixture is cancelled separately below.
        NotificationHelper.scheduleNotifications(this);
        if (!isChecked) {
            NotificationHelper.cancelNotification(this, fixture);
        }
    }

    @Override
    public int getMenuButtonId() {
        return R.id.menu_broadcasts;
    }
}
