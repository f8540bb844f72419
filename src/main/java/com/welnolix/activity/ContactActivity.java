/*
 * Shows a contact screen whose buttons each log an analytics event and then open a link read from
 * string resources in whatever app handles it. Every handler follows the same steps: read the
 * link, send the "contact"/"select" event with its own label, then call open.
 */
package com.welnolix.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.welnolix.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class ContactActivity extends BetterWallpaperActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_activity);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the screen view on every resume, not just on creation, so returning to this
		// screen counts again.
		sendScreen("contact");
	}

	@Override
	public int getMenuButtonId() {
		return R.id.menu_contact;
	}

	/**
	 * Public with a single View parameter, so the layout can bind it as a click handler, like the
	 * four methods below.
	 */
	public void openFeedback(View v) {
		String link = getResources().getString(R.string.contact_feedback_link);
		EasyTracker.getInstance(this).send(MapBuilder.createEvent("contact", "select", "developer_feedback", null).build());
		open(link);
	}

	public void openClubTwitter(View v) {
		String link = getResources().getString(R.string.contact_twitter_link);
		EasyTracker.getInstance(this).send(MapBuilder.createEvent("contact", "select", "follow_twitter", null).build());
		open(link);
	}

	public void openClubFacebook(View v) {
		String link = getResources().getString(R.string.contact_facebook_link);
		EasyTracker.getInstance(this).send(MapBuilder.createEvent("contact", "select", "like_facebook", null).build());
		open(link);
	}

	public void openReview(View v) {
		String link = getResources().getString(R.string.contact_review_link);
		EasyTracker.getInstance(this).send(MapBuilder.createEvent("contact", "select", "app_store_review", null).build());
		open(link);
	}

	public void downloadApp(View v) {
		String link = getResources().getString(R.string.contact_download_link);
		EasyTracker.getInstance(this).send(MapBuilder.createEvent("contact", "select", "view_campaign", null).build());
		open(link);
	}

	/**
	 * An ACTION_VIEW intent with only a URI lets the system choose the app that handles that URI's
	 * scheme.
	 */
	private void open(String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(link));
		startActivity(intent);
	}

}
