/*
 * Lists events from the local database with a checkbox on each row that sets whether the event is
 * shown. A toggle writes the choice to the database, reloads the app's fixtures, updates the
 * matching in-memory Fixture and reschedules notifications. Unchecking also cancels that event's
 * notification. On each resume an instructions dialog appears until the user confirms it once.
 */
package com.welnolix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.welnolix.App;
import com.welnolix.C;
import com.welnolix.Database;
import com.welnolix.R;
import com.welnolix.adapter.FixtureAdapter;
import com.welnolix.object.Fixture;
import com.welnolix.util.NotificationHelper;
import com.welnolix.view.ListViewWithLayoutListener;

public class GamesActivity extends BetterWallpaperActivity implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

	private ListViewWithLayoutListener listView;
	private FixtureAdapter adapter;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.fixtures_activity);
		listView = (ListViewWithLayoutListener) findViewById(R.id.eventlist);
		listView.setFadingEdgeLength(getResources().getDimensionPixelSize(R.dimen.listFadingEdge));
		listView.setVerticalFadingEdgeEnabled(true);
		// Transparent cache color hint, so the list background shows while scrolling.
		listView.setCacheColorHint(Color.TRANSPARENT);
		// Checkbox changes in the rows reach onCheckedChanged through the listener set on the next
		// line.
		adapter = new FixtureAdapter(Database.getInstance(this).getEvents(false), this);
		adapter.setOnCheckedChangeListener(this);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sendScreen("partner_events");

		// Only the positive button stores the flag. If the dialog is dismissed any other way, it
		// appears again on the next resume.
		if (!prefs.getBoolean(C.Preference.PROGRAMS_INSTRUCTIONS_SHOWN, C.Const.DEFAULT_INSTRUCTIONS_SHOWN)) {
			new AlertDialog.Builder(this).setTitle(R.string.programs_instructions_title).setMessage(R.string.programs_instructions_message)
					.setPositiveButton(R.string.programs_instructions_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							prefs.edit().putBoolean(C.Preference.PROGRAMS_INSTRUCTIONS_SHOWN, true).apply();
						}
					}).show();
		}

	}

	@Override
	public int getMenuButtonId() {
		return R.id.menu_fixtures;
	}

	@Override
	public void onItemClick(AdapterView<?> parentView, View item, int position, long id) {
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag holds the fixture id. A button without a tag is ignored.
		Integer fixtureId = (Integer) buttonView.getTag();
		if (fixtureId != null) {
			Database.getInstance(this).setEventVisible(fixtureId, isChecked);
			// The reload comes after the database write, and notifications are rescheduled after
			// that, so both see the new visibility.
			App.reloadFixtures(this);
			// The screen's own Fixture keeps the choice too, so a row bound again shows it.
			for (int i = 0; i < adapter.getCount(); i++) {
				Fixture fixture = adapter.getFixture(i);
				if (fixture != null && fixture.id == fixtureId) {
					fixture.isVisible = isChecked;
				}
			}
			NotificationHelper.scheduleNotifications(this);
			if (!isChecked) {
				// The Fixture is built from the id alone, which is all cancelNotification receives
				// here.
				NotificationHelper.cancelNotification(this, new Fixture(fixtureId));
			}
		}
	}

}
