/*
 * Lists the channels stored in the local database and lets the user subscribe to or unsubscribe
 * from each one. The list is bound to a cursor from db.getExtensions(). A click on a row's add or
 * remove button marks that channel busy, sends the request to the remote service and records an
 * analytics event. ChannelCallback then updates the local row and swaps in a fresh cursor, which
 * rebinds every row. busyIds is the state shared by onClick, bindView and the callback.
 */
package com.welnolix.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.androidquery.AQuery;
import com.welnolix.App;
import com.welnolix.C;
import com.welnolix.Database;
import com.welnolix.Debug;
import com.welnolix.R;
import com.welnolix.object.WelnolixResponse;
import com.welnolix.object.WelnolixSubscription;
import com.welnolix.view.ListViewWithLayoutListener;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChannelsActivity extends BetterWallpaperActivity implements AdapterView.OnItemClickListener {

	private Database db;
	private ChannelAdapter adapter;
	private ListViewWithLayoutListener listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channels_activity);
		db = Database.getInstance(this);
		listView = (ListViewWithLayoutListener)findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setEdgeEffectColor(C.ACCENT_COLOR);
		// Flags 0 turn off the adapter's automatic requery, so the list only changes when the
		// callback calls changeCursor.
		adapter = new ChannelAdapter(this, db.getExtensions(), 0);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		// Closes the adapter's last cursor.
		adapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	public int getMenuButtonId() {
		return R.id.menu_channels;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Debug.print("OnItemClick");
	}

	class ChannelAdapter extends CursorAdapter implements View.OnClickListener {

		/**
		 * Ids with a request in flight. onClick adds an id here, the callback removes it, and
		 * bindView shows the spinner for any id in this list.
		 */
		List<String> busyIds = new ArrayList<String>();
		List<String> failedIds = new ArrayList<String>();
		AQuery aq;

		public ChannelAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			aq = new AQuery(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			return LayoutInflater.from(context).inflate(R.layout.channel_list_item, viewGroup, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Points the shared AQuery at this row, so the id() lookups below find this row's
			// children and not those of the previously bound row.
			aq.recycle(view);
			// Column 0 holds the channel id. It becomes the tag of both buttons, so onClick knows
			// which channel was tapped.
			String id = cursor.getString(0);
			aq.id(R.id.title).text(cursor.getString(cursor.getColumnIndex("title")));
			// The two true flags let AQuery cache the thumbnail in memory and on disk.
			aq.id(R.id.thumbnail).image(cursor.getString(cursor.getColumnIndex("thumbnail")), true, true);
			aq.id(R.id.add).clicked(this).tag(id);
			aq.id(R.id.remove).clicked(this).tag(id);

			// A busy row hides both buttons whatever is_added says. In every branch exactly one of
			// add, remove and busy is visible.
			if (busyIds.contains(id)) {
				aq.id(R.id.add).invisible();
				aq.id(R.id.remove).invisible();
				aq.id(R.id.busy).visible();
			} else {
				boolean added = cursor.getInt(cursor.getColumnIndex("is_added")) == 1;
				if (added) {
					aq.id(R.id.add).invisible();
					aq.id(R.id.busy).invisible();
					aq.id(R.id.remove).visible();
				} else {
					aq.id(R.id.add).visible();
					aq.id(R.id.remove).invisible();
					aq.id(R.id.busy).invisible();
				}
			}

		}

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.add) {
				String id = (String) v.getTag();
				Debug.print("add channel: " + id);
				// Marking the id busy and rebinding before the network call shows the spinner at
				// once and hides the buttons, so the same row can't be tapped twice.
				busyIds.add(id);
				notifyDataSetChanged();
				app.getWelnolixService().addSubscriptions(new WelnolixSubscription(id), App.getUuid(), C.API.getExtensionIdentifier(),
						new ChannelCallback(id, true));
				// The channel id is sent as custom dimension 1 of the event.
				EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createEvent("store", "select", "channel_add", null).set(Fields.customDimension(1), id).build());
			} else if (v.getId() == R.id.remove) {
				String id = (String) v.getTag();
				Debug.print("remove channel: " + id);
				busyIds.add(id);
				notifyDataSetChanged();
				app.getWelnolixService().removeSubscription(id, App.getUuid(), C.API.getExtensionIdentifier(), new ChannelCallback(id, false));
				EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createEvent("store", "select", "channel_delete", null).set(Fields.customDimension(1), id).build());
			}
		}

		/**
		 * Remembers which channel the request was for and whether it added or removed it, because
		 * the response itself is not used to identify either.
		 */
		class ChannelCallback implements retrofit.Callback<WelnolixResponse> {

			String id;
			boolean isAddAction;

			public ChannelCallback(String id, boolean isAddAction) {
				this.id = id;
				this.isAddAction = isAddAction;
			}

			@Override
			public void success(WelnolixResponse welnolixResponse, Response response) {
				// The local row is toggled only when the response is a success or carries error
				// code "1012". Any other reply leaves the database unchanged, so the row falls
				// back to its previous button.
				if (WelnolixResponse.isSuccess(welnolixResponse) || "1012".equals(welnolixResponse.header.error_code)) {
					db.toggleExtension(id, isAddAction);
				}
				busyIds.remove(id);
				// Removing the busy mark first means the rebind driven by the new cursor shows the
				// button again. changeCursor also closes the previous cursor.
				adapter.changeCursor(db.getExtensions());
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				// The database is left as it was, so after the rebind the row shows the same
				// button as before the tap.
				busyIds.remove(id);
				failedIds.add(id);
				adapter.changeCursor(db.getExtensions());
			}
		}

	}
}
