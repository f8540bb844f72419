/*
 * Boots the app and holds its shared state. onCreate builds the REST client, loads preferences and
 * the colour, watches the calendar provider and then calls doStartup, which either registers a new
 * device id or posts languages. A successful languages call loads events and then either fetches
 * subscriptions directly or binds the in-app billing service. That binding verifies receipts and
 * then fetches subscriptions, extensions and possibly history, in that order. Fetched wallpapers
 * are downloaded into per-day cache directories on worker threads, announced by broadcasts,
 * rotated by nextWallpaper and pruned by clearOldCacheEntries. The static accessors read sPrefs,
 * sUuid and sFixtures, so they depend on onCreate having run, and refresh results are announced on
 * the Otto bus.
 */
package com.welnolix;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.welnolix.handler.CalendarHandler;
import com.welnolix.object.Calendar;
import com.welnolix.object.Event;
import com.welnolix.object.ExtensionsUpdated;
import com.welnolix.object.WelnolixLanguage;
import com.welnolix.object.WelnolixRegistration;
import com.welnolix.object.WelnolixResponse;
import com.welnolix.object.Fixture;
import com.welnolix.object.InAppDetailsData;
import com.welnolix.object.InAppPurchaseData;
import com.welnolix.object.ProductDetailsRefreshed;
import com.welnolix.object.PurchaseDataRefreshed;
import com.welnolix.object.Wallpaper;
import com.welnolix.service.WelnolixService;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.squareup.otto.Bus;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implementing ServiceConnection lets this instance be passed to bindService in postLanguages and
 * receive the billing binder in onServiceConnected.
 */
public class App extends Application implements ServiceConnection {

	/**
	 * Log tag for the key and signature checks in generatePublicKey and verify.
	 */
	private static final String TAG = "Security"; // Log tag

	/** Generates the key factory using the RSA algorithm. */
	private static final String KEY_FACTORY_ALGORITHM = "RSA";

	/** Specifies the signature algorithm used for signing in-app billing requests. */
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
	
	/**
	 * Parses the JSON strings returned by the billing service into InAppPurchaseData and
	 * InAppDetailsData.
	 */
	private Gson gson = new Gson();
	
	/**
	 * Carries the PurchaseDataRefreshed, ProductDetailsRefreshed and ExtensionsUpdated events;
	 * onCreate registers this instance on it.
	 */
	private Bus ottoBus = new Bus();

	/**
	 * Set in onCreate; a package-visible static handle to the running application.
	 */
	static App sInstance;

	/**
	 * -1 marks that no calendar has been chosen yet, so getLastUsedCalendar falls back to the
	 * first calendar the handler returns.
	 */
	private static long sLastUsedCalendar = -1;

	private static int sColorCode;

	/**
	 * Named private preferences holding the device id, login flag, colour, wallpaper index,
	 * rotation time and stored integer lists; the update timestamps live in defaultPrefs instead.
	 */
	private static SharedPreferences sPrefs;

	/**
	 * Device id sent with the API calls. It is null until doStartup runs and is persisted only
	 * once the server accepts a registration.
	 */
	private static String sUuid;

	private WelnolixService welnolixService;

	/**
	 * In-flight guard for getSubscriptions: it is set before the request and cleared in both
	 * callbacks, so overlapping calls are dropped.
	 */
	private boolean updatingSubscriptions = false;

	/**
	 * Static flag, read and written only through doSubscriptionsNeedUpdate and
	 * setSubscriptionsNeedUpdate.
	 */
	private static boolean subscriptionsNeedUpdate = false;

	private SharedPreferences defaultPrefs;

	/**
	 * Kept so that onTerminate can unregister the same observer instance.
	 */
	private ContentObserver calendarChangeObserver;

	/**
	 * In-memory fixtures read by getMatches and replaced wholesale by reloadFixtures; getMatches
	 * walks the list assuming ascending start dates.
	 */
	private static List<Fixture> sFixtures = new ArrayList<Fixture>();

	public void onCreate() {
		super.onCreate();

		// The endpoint comes from the welnolix.endpoint system property when it is set, otherwise
		// from a built-in default; request logging is off.
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint(System.getProperty("welnolix.endpoint", "https://www.calendar-backend.example/v03"))
				.setLogLevel(RestAdapter.LogLevel.NONE).build();

		welnolixService = restAdapter.create(WelnolixService.class);

		sInstance = this;

		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Missing timestamps default to the current time, so on a first launch both the
		// subscriptions fetch and the extensions fetch are due immediately.
		nextSubscriptionsUpdate = defaultPrefs.getLong(C.Preference.SUBSCRIPTIONS_NEXT_UPDATE,
				System.currentTimeMillis());
		nextExtensionsUpdate = defaultPrefs.getLong(C.Preference.EXTENSIONS_NEXT_UPDATE,
				System.currentTimeMillis());

		// The observer's Handler is created on the main thread here, so onChange runs there, and
		// only after onCreate returns.
		initCalendarChangeDetector();

		final Resources resources = getResources();

		C.init(this);

		sPrefs = getSharedPreferences(C.Preference.PREFERENCE_NAME, MODE_PRIVATE);

		CalendarHandler.initInstance(getApplicationContext());

		// The stored colour string is parsed. The default "#00000000" parses to 0, as does a
		// stored fully transparent black, and either case falls back to the accent colour
		// resource; Color.parseColor throws on malformed strings.
		sColorCode = Color.parseColor(sPrefs.getString(C.Preference.COLOR_CODE,
				"#00000000"));
		if (sColorCode == 0) {
			sColorCode = resources.getColor(R.color.accentColor);
		}
		ottoBus.register(this);

		// The cache check downloads synchronously, so it runs on its own thread rather than
		// blocking onCreate.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				checkCachedWallpaperEntries();
			}
		}).start();
		
		// Runs last because it reads sPrefs, which is only assigned above.
		doStartup();
	}

	/**
	 * Binder to the billing service, assigned in onServiceConnected; it is null until then, and
	 * the refresh methods branch on that.
	 */
	private IInAppBillingService billingService;

	/**
	 * Subscription product details from the last successful SkuDetailsTask, or null.
	 */
	private InAppDetailsData inAppSubscription;

	/**
	 * Verified purchase receipt for C.SUBSCRIPTION_ID from the last refreshPurchaseData; each
	 * refresh resets it to null first.
	 */
	private InAppPurchaseData inAppPurchaseData;

	/**
	 * Epoch milliseconds before which a non-forced getSubscriptions does nothing; it is mirrored
	 * to defaultPrefs after each successful fetch.
	 */
	private long nextSubscriptionsUpdate;

	/**
	 * Same throttle for getExtensions, advanced by EXTENSIONS_UPDATE_INTERVAL.
	 */
	private long nextExtensionsUpdate;
	
	/**
	 * if uuid is not generated register the device then call postlanguages
	 */
	public void doStartup() {
		// A stored id means the device registered before, so startup goes straight to posting
		// languages. Without one, a fresh id is generated and registration runs first, and
		// postLanguages follows only if registration succeeds.
		sUuid = sPrefs.getString(C.Preference.KEY_UUID, null);

		if (sUuid == null) {
			sUuid = generateUuid();
			registerNewDevice();
		} else {
			postLanguages();
		}
	}
	
	private void postLanguages() {
		WelnolixLanguage language = new WelnolixLanguage();
		// The startup chain continues only on success: events are loaded, then subscriptions are
		// fetched either directly or through the billing binding. A failure ends the chain
		// silently until doStartup is called again.
		welnolixService.postLanguages(language, getUuid(),
				new Callback<WelnolixResponse>() {

					@Override
					public void success(WelnolixResponse welnolixResponse, Response response) {
						loadEvents();
						// With subscriptions disabled, the fetch is non-forced, so the stored
						// throttle time applies. Otherwise the bind leads through
						// onServiceConnected to refreshPurchaseData, which fetches with force.
						if (!C.SUBSCRIPTIONS_ENABLED) {
							getSubscriptions(false);
						} else if (C.SUBSCRIPTIONS_ENABLED) {
							Debug.print("Binding to billing service to check subscriptions");
							bindService(new Intent(
									"com.android.vending.billing.InAppBillingService.BIND")
									.setPackage("com.android.vending"),
									App.this, Context.BIND_AUTO_CREATE);
						}
					}

					@Override
					public void failure(RetrofitError retrofitError) {
					}
				});
	}
	
	/**
	 * checks if the subscriptions data needs to be reloaded
	 */
	public boolean doSubscriptionsNeedUpdate() {
		return subscriptionsNeedUpdate;
	}

	public void setSubscriptionsNeedUpdate(boolean update) {
		subscriptionsNeedUpdate = update;
	}

	/**
	 * Watches Event.URI and its descendants. Because deliverSelfNotifications returns true,
	 * notifications that name this observer as their origin are delivered too.
	 */
	protected void initCalendarChangeDetector() {
		calendarChangeObserver = new ContentObserver(new Handler()) {

			@Override
			public boolean deliverSelfNotifications() {
				return true;
			}

			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				Log.i("app", "calendar changed");
				// Caches are cleared before the broadcast, so receivers that query again get fresh
				// calendar data.
				CalendarHandler.getInstance().clearCaches();
				sendBroadcast(new Intent(C.Broadcast.CALENDAR_CHANGED));
			}
		};

		getContentResolver().registerContentObserver(Event.URI, true,
				this.calendarChangeObserver);
	}

	/**
	 * Save the logged in state of the user
	 * 
	 * @param loggedIn
	 */
	public void setLoggedIn(boolean loggedIn) {
		// apply writes to disk asynchronously, but isLoggedIn sees the new value right away from
		// the in-memory preferences.
		App.sPrefs.edit().putBoolean(C.Preference.LOGGED_IN, loggedIn).apply();
	}

	/**
	 * Is the user logged in?
	 */
	public boolean isLoggedIn() {
		// Returns C.Const.DEFAULT_LOGGED_IN until setLoggedIn has stored a value.
		return App.sPrefs.getBoolean(C.Preference.LOGGED_IN,
				C.Const.DEFAULT_LOGGED_IN);
	}

	/**
	 * generate a uuid for the app to send to the server
	 * 
	 * @return string containing the MD5 hash of a random UUID
	 */
	private String generateUuid() {
		// A random UUID string is hashed with MD5 and printed in hex through a positive
		// BigInteger. Leading zeros are dropped, so a digest starting with 0x0f yields 31
		// characters rather than 32. Without MD5 the id is "0".
		String uuid = UUID.randomUUID().toString();
		String s = "0";
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			byte[] data = uuid.getBytes();
			m.update(data, 0, data.length);
			BigInteger i = new BigInteger(1, m.digest());
			s = i.toString(16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * register the new device at server
	 */
	private void registerNewDevice() {
		// The reported height excludes the status bar: a 1080x1920 screen with a 75 pixel bar
		// registers as 1080x1845.
		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels
				- getStatusBarHeight();
		WelnolixRegistration reg = new WelnolixRegistration(sUuid, width, height);
		welnolixService.registerDevice(reg, new Callback<WelnolixResponse>() {

			@Override
			public void success(WelnolixResponse welnolixResponse, Response response) {
				// The id is persisted only here, with a synchronous commit. If registration fails
				// nothing is stored, and the next doStartup generates a new id.
				sPrefs.edit().putString(C.Preference.KEY_UUID, sUuid).commit();
				postLanguages();
			}

			@Override
			public void failure(RetrofitError retrofitError) {
			}
		});
	}

	/**
	 * load events from the api
	 */
	public void loadEvents() {
		welnolixService.getEvents(sUuid,
				getString(R.string.extensionIdentifier,
				new Callback<WelnolixResponse>() {
					public void success(WelnolixResponse welnolixResponse, Response response) {

						if (WelnolixResponse.isSuccess(welnolixResponse)) {
							Debug.print("parsing events succeeded: " + welnolixResponse.body.events.size());
							Database.getInstance(App.this).updateEvents(
									welnolixResponse.body.events);
						}
					};

					public void failure(RetrofitError retrofitError) {
					};
				}), new Callback<WelnolixResponse>() {
					public void success(WelnolixResponse welnolixResponse, Response response) {

						if (WelnolixResponse.isSuccess(welnolixResponse)) {
							Debug.print("parsing events succeeded: " + welnolixResponse.body.events.size());
							Database.getInstance(App.this).updateEvents(
									welnolixResponse.body.events);
						}
						// Runs whether or not the response succeeded, so after this callback
						// sFixtures matches whatever the database now holds.
						reloadFixtures(App.this);
					};

					public void failure(RetrofitError retrofitError) {
					};
				});
	}

	
	/**
	 * get the height of the status bar
	 */
	public int getStatusBarHeight() {
		int result = 0;
		// getIdentifier returns 0 when the platform has no such dimen, which leaves the height at
		// 0.
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0)
			result = getResources().getDimensionPixelSize(resourceId);
		return result;
	}

	public static int getColorcode() {
		return sColorCode;
	}

	public static String getUuid() {
		return sUuid;
	}

	public static long getLastUsedCalendar() {
		// The first call resolves lazily from CalendarHandler and caches the first calendar's id;
		// with no calendars it throws IllegalStateException instead of returning a sentinel.
		if (sLastUsedCalendar < 0) {
			// take the first found calendar entry
			Calendar[] calendars = CalendarHandler.getInstance().getCalendars();
			if (calendars.length < 1) {
				throw new IllegalStateException("no calendars available");
			} else {
				sLastUsedCalendar = calendars[0].id;
			}
		}

		return sLastUsedCalendar;
	}

	public static void setLastUsedCalendar(long calendarId) {
		// Any value is accepted; a negative id makes the next getLastUsedCalendar fall back to the
		// first calendar again.
		sLastUsedCalendar = calendarId;
	}

	public InAppDetailsData getInAppSubscription() {
		return inAppSubscription;
	}

	public InAppPurchaseData getInAppPurchaseData() {
		return inAppPurchaseData;
	}

	/**
	 * store the history of the active categories. With a key and a payload of
	 * integer array
	 * 
	 * @param key
	 * @param label
	 */
	public static void storeToPrefs(String key, ArrayList<Integer> label) {
		// Values are joined with single spaces, so [3, 7, 12] is stored as "3 7 12" and an empty
		// list as "". commit writes synchronously.
		StringBuilder sb = new StringBuilder();
		for (Integer i : label) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(i);
		}

		sPrefs.edit().putString(key, sb.toString()).commit();

	}

	/**
	 * Read history list of categories icons out of the prefs
	 * 
	 * @param string
	 */
	static public ArrayList<Integer> loadIntegersFromPrefs(String string) {
		// Splitting the missing-key default "" yields one empty token, which fails parseInt, so an
		// absent or empty key returns null rather than an empty list. Any non-integer token also
		// makes the whole result null.
		final String[] split = sPrefs.getString(string, "").split(" ");
		ArrayList<Integer> list = new ArrayList<Integer>();
		try {
			for (final String s : split) {
				list.add(Integer.parseInt(s));
			}
		} catch (final Exception e) {
			list = null;
		}

		return list;
	}

	public void onTerminate() {
		super.onTerminate();
		// Unregisters the observer that initCalendarChangeDetector added.
		getContentResolver().unregisterContentObserver(calendarChangeObserver);
	}

	/**
	 * Get the index of the wallpaper to show
	 */
	public int getWallpaperIndex() {
		// Defaults to 0; nextWallpaper keeps the index within the current wallpaper count.
		return sPrefs.getInt(C.Preference.WALLPAPER_INDEX, 0);
	}

	/**
	 * Store the index of the wallpaper to show
	 */
	public void setWallpaperIndex(int index) {
		sPrefs.edit().putInt(C.Preference.WALLPAPER_INDEX, index).apply();
	}

	/**
	 * Store the time of the next rotation of wallpapers, preference is in ms
	 */
	public void setNextWallpaperRotateTime(long time) {
		sPrefs.edit().putLong(C.Preference.NEXT_WALLPAPER_ROTATION, time).apply();
	}

	/**
	 * cycle through the downloaded wallpapers one by one, set the proper index
	 * for the picture
	 */
	public long nextWallpaper() {
		// The stored rotation time defaults to now, so a first call is always due. When due with
		// other than exactly one extension, the next time is set to now plus the rotation
		// interval, the index advances on a worker thread, and that next time is returned. With
		// exactly one extension the index resets to 0 and the stored, already passed time is
		// returned. When not due, the stored time comes back unchanged.
		long time = System.currentTimeMillis();
		long nextRefreshTime = 0;
		long now = sPrefs.getLong(C.Preference.NEXT_WALLPAPER_ROTATION, time);
		
		if (time >= now) {
			if (Database.getInstance(this).getExtensionCount() != 1) {
				// use the db call in the thread
				nextRefreshTime = System.currentTimeMillis() + C.Const.WALLPAPER_ROTATION_INTERVAL;
				setNextWallpaperRotateTime(nextRefreshTime);
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// advance to the next wallpaper
						int wallpaperIndex = getWallpaperIndex();

						// get the current number of wallpapers
						int count = Database.getInstance(App.this).getWallpaperCount();

						// Wraps around the count: index 4 of 5 wallpapers becomes 0, and with no
						// wallpapers the divisor falls back to 1, so the index stays 0.
						int index = (wallpaperIndex + 1) % (count > 0 ? count : 1);

						setWallpaperIndex(index);

						// A missing wallpaper at that index, or any tracking error, is caught and
						// logged, and the broadcast below is still sent.
						try {
							// get the id of the wallpaper to show
							int wpID = Database.getInstance(App.this)
									.getMostRecentWallpapers().get(index).getId();

							// track the wallpaper impression
							EasyTracker.getInstance(App.this).send(
									MapBuilder.createEvent("wallpaper", "automatic", "impression", null)
											.set(Fields.customDimension(2), String.valueOf(wpID))
											.build());
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// Sent after the index is saved, so receivers read the new index.
						sendBroadcast(new Intent(C.Broadcast.WALLPAPERS_LOADED));
					}
				}).start();
				return nextRefreshTime;
			}
			// a single extension shows the history, so start at the first wallpaper
			setWallpaperIndex(0);
			sendBroadcast(new Intent(C.Broadcast.WALLPAPERS_LOADED));
		}
		return now;
	}

	/**
	 * Reads the fixtures that getMatches serves from the database again, with their stored
	 * visibility.
	 */
	public static void reloadFixtures(Context context) {
		// Replaces the list rather than changing it, so an iteration already running in getMatches
		// keeps walking the old list.
		sFixtures = Database.getInstance(context).getEvents(false);
	}

	public static List<Fixture> getMatches(DateTime start, DateTime end) {

		// The range covers whole days: start is floored to midnight and end is moved to the
		// following midnight. A start at day D 15:00 and an end at day D+2 09:00 match fixtures
		// starting from D 00:00 up to, but not including, D+3 00:00.
		DateTime startDate = start.withTimeAtStartOfDay();
		ArrayList<Fixture> matches = new ArrayList<Fixture>();
		DateTime endDate = end.plusDays(1).withTimeAtStartOfDay();

		Fixture f = null;
		// The first pass skips fixtures that start before startDate, leaving f on the first one on
		// or after it, or null when none remain.
		Iterator<Fixture> iterator = sFixtures.iterator();
		while (iterator.hasNext()) {
			f = iterator.next();
			if (!f.getStartDate().isBefore(startDate)) {
				break;
			}
			f = null;
		}

		// The second pass collects fixtures until the first one at or after endDate; the early
		// break relies on the list being sorted by start date.
		while (f != null) {
			if (!f.getStartDate().isBefore(endDate)) {
				break;
			}
			matches.add(f);
			f = iterator.hasNext() ? iterator.next() : null;

		}

		return matches;
	}

	/**
	 * Once bound, purchase receipts are refreshed first, which leads to a forced subscriptions
	 * fetch; the subscription product details are then requested on a worker thread.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Debug.print("Connected to billing service");
		billingService = IInAppBillingService.Stub.asInterface(service);
		refreshPurchaseData();
		refreshSubscriptionsDetails();
	}

	public void refreshSubscriptionsDetails() {
		// Without a binder nothing is requested and no ProductDetailsRefreshed event is posted.
		if (billingService != null) {
			Debug.print("Getting subscription details");
			ArrayList<String> skuList = new ArrayList<String>();
			skuList.add(C.SUBSCRIPTION_ID);
			new Thread(new SkuDetailsTask(skuList)).start();
		}
	}

	public void refreshPurchaseData() {
		// Without a binder the refresh only announces PurchaseDataRefreshed and leaves
		// inAppPurchaseData untouched.
		if (billingService == null) {
			ottoBus.post(new PurchaseDataRefreshed());
		} else {
			Debug.print("Refreshing purchase data");
			inAppPurchaseData = null;
			boolean removing = false;
			try {
				// Asks billing API version 3 for owned items of type "subs"; a response code of 0
				// means the call succeeded.
				Bundle subscriptions = billingService.getPurchases(3,
						getPackageName(), "subs", null);

				int responseCode = subscriptions.getInt("RESPONSE_CODE");
				if (responseCode == 0) {
					Debug.print("Response code OK");
					ArrayList<String> receipts = subscriptions
							.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = subscriptions
							.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					Debug.print("subscriptions data: "
							+ subscriptions.toString());
					// Receipts and signatures are parallel lists read at the same index. A receipt
					// is kept only if it is for C.SUBSCRIPTION_ID and its signature verifies
					// against the bundled public key; if several pass, the last one wins.
					for (int i = 0; i < receipts.size(); i++) {
						String data = receipts.get(i);
						String signature = signatures.get(i);
						InAppPurchaseData inAppData = gson.fromJson(data,
								InAppPurchaseData.class);
						if (C.SUBSCRIPTION_ID.equals(inAppData.getProductId())
								&& verify(
										getString(R.string.in_app_subscriptions_public_key),
										data, signature)) {
							inAppPurchaseData = inAppData;
						}
					}
					// With no verified receipt, the server is told to drop all subscriptions for
					// this device and the list is then reloaded with force, once its reply is in.
					if (inAppPurchaseData == null) {
						removing = true;
						welnolixService.removeAllSubscriptions(getUuid(), C.API.getExtensionIdentifier(), new Callback<WelnolixResponse>() {
							
							@Override
							public void success(WelnolixResponse welnolixResponse, Response response) {
								Debug.print("Removed all subscriptions");
								getSubscriptions(true);
							}
							
							@Override
							public void failure(RetrofitError retrofitError) {
								getSubscriptions(true);
							}
						});
					}
				} else {
					Debug.print("No active subscriptions: " + responseCode);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				Debug.print("Remote exception: " + e.getMessage());
			}
			// Posted on every path once the binder is present, including after a RemoteException
			// or a non-zero response code.
			ottoBus.post(new PurchaseDataRefreshed());
			// While the removal request is pending, its callbacks issue the forced fetch, so it is
			// not issued twice here. A non-zero code or a RemoteException leaves removing false
			// and still forces a fetch.
			if (!removing) {
				getSubscriptions(true);
			}
			
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		Debug.print("Disconnected from billing service");
	}

	/**
	 * Runs on a worker thread started by refreshSubscriptionsDetails, because getSkuDetails is a
	 * blocking binder call.
	 */
	private class SkuDetailsTask implements Runnable {

		private ArrayList<String> skuList;

		public SkuDetailsTask(ArrayList<String> skuList) {
			this.skuList = skuList;
		}

		@Override
		public void run() {
			Bundle skusBundle = new Bundle();
			skusBundle.putStringArrayList("ITEM_ID_LIST", skuList);
			try {
				Bundle details = billingService.getSkuDetails(3,
						getPackageName(), "subs", skusBundle);
				int responseCode = details.getInt("RESPONSE_CODE");
				if (responseCode == 0) {
					Debug.print("Response code OK");
					ArrayList<String> detailsList = details
							.getStringArrayList("DETAILS_LIST");
					// Details are stored only when exactly one entry comes back, matching the
					// single requested id; otherwise the previous value stays.
					if (detailsList != null && detailsList.size() == 1) {
						String json = detailsList.get(0);
						inAppSubscription = gson.fromJson(json,
								InAppDetailsData.class);
					}
				} else {
					Debug.print("No details: response code: " + responseCode);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// Otto's default Bus accepts posts only on the main thread, so the event is handed to
			// the main looper. It is posted whether or not the lookup succeeded.
			new Handler(getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					ottoBus.post(new ProductDetailsRefreshed());
				}

			});
		}
	}

	// ------------------- Security verify -----------------------------------

	/**
	 * Generates a PublicKey instance from a string containing the Base64-encoded public key.
	 *
	 * @param encodedPublicKey Base64-encoded public key
	 * @throws IllegalArgumentException if encodedPublicKey is invalid
	 */
	private static PublicKey generatePublicKey(String encodedPublicKey) {
		try {
			// The key is Base64-decoded and read as an X.509-encoded RSA public key. A malformed
			// key spec becomes an IllegalArgumentException, which verify does not catch, so it
			// reaches verify's caller.
			byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException e) {
			// "RSA" is guaranteed to be available.
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			Log.e(TAG, "Invalid key specification.");
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Verifies that the signature from the server matches the computed signature on the data.
	 * Returns true if the data is correctly signed.
	 *
	 * @param encodedPublicKey Base64-encoded public key
	 * @param signedData String containing the signed data
	 * @param signature Signature of the data
	 */
	public static boolean verify(String encodedPublicKey, String signedData, String signature) {
		Signature sig = null;
		try {
			// Checks a SHA1withRSA signature over the bytes of signedData in the platform default
			// charset against the Base64-decoded signature; every caught failure logs and returns
			// false.
			sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			PublicKey key = generatePublicKey(encodedPublicKey);
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				Log.e(TAG, "Signature verification failed.");
				return false;
			}
			return true;
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "NoSuchAlgorithmException.");
		} catch (InvalidKeyException e) {
			Log.e(TAG, "Invalid key specification.");
		} catch (SignatureException e) {
			Log.e(TAG, "Signature exception.");
		}
		return false;
	}

	public Bus getOttoBus() {
		return ottoBus;
	}
	
	public WelnolixService getWelnolixService() {
		return welnolixService;
	}

	/**
	 * When the body is successful, each subscription's wallpapers are stored, the throttle time is
	 * advanced and persisted, and all wallpapers are downloaded on a worker thread. After any
	 * response, old wallpapers and cache directories are pruned and getExtensions follows with the
	 * same force flag. A transport failure only clears the guard and skips extensions.
	 */
	public void getSubscriptions(final boolean force) {
		// only queue the request when needed

		if (updatingSubscriptions) {
			return;
		}
		
		// force bypasses the 30 minute throttle (SUBSCRIPTIONS_UPDATE_INTERVAL) but not the
		// in-flight guard.
		if (System.currentTimeMillis() >= nextSubscriptionsUpdate || force) {
			updatingSubscriptions = true;
			
			// Start time for the request duration, which is sent as an analytics timing.
			final long start = System.currentTimeMillis();
			getWelnolixService().getSubscriptions(App.getUuid(),
					getString(R.string.extensionIdentifier),
					new Callback<WelnolixResponse>() {

						@Override
						public void success(
								WelnolixResponse welnolixResponse,
								Response response) {
							Database db = Database.getInstance(App.this);
							
							long elapsed = System.currentTimeMillis() - start;
				            Debug.print("get subscriptions took "+ elapsed +"ms");
							EasyTracker tracker = EasyTracker.getInstance(App.this);
							tracker.send(MapBuilder.createTiming("api",
									elapsed,
						            "v03/devices/get_subscriptions",
						            null )
						            .build()
						        );
							
							if (WelnolixResponse.isSuccess(welnolixResponse)) {
								for (WelnolixResponse.Subscription sub : welnolixResponse.body.device.subscriptions) {
									db.updateWallpapers(sub.extension.wallpapers);
								}
								// The throttle advances only on a successful body, so after a
								// failed one the next non-forced call is still due. After a
								// success at time T, non-forced calls before T plus
								// SUBSCRIPTIONS_UPDATE_INTERVAL only log.
								nextSubscriptionsUpdate = System
										.currentTimeMillis()
										+ C.Const.SUBSCRIPTIONS_UPDATE_INTERVAL;
								defaultPrefs
										.edit()
										.putLong(C.Preference.SUBSCRIPTIONS_NEXT_UPDATE,
												nextSubscriptionsUpdate).apply();
								db.purgeOldWallpapers();
								List<Wallpaper> mostRecentWallpapers = db.getAllWallpapers();
								new Thread(new DownloadWallpapersTask(mostRecentWallpapers, false))
										.start();
							}
							// This purge and the cache cleanup also run for unsuccessful bodies.
							db.purgeOldWallpapers();
							clearOldCacheEntries();
							// Cleared before chaining to getExtensions, so a getSubscriptions call
							// made from there is not dropped.
							updatingSubscriptions = false;
							getExtensions(force);
						}

						@Override
						public void failure(RetrofitError retrofitError) {
							updatingSubscriptions = false;
						}
					});

		} else {
			Debug.print("No update for subscriptions needed.");
		}
	}


	/**
	 * Runnable that caches a list of wallpapers on its own thread; isHistoric selects which
	 * broadcast announces each one.
	 */
	class DownloadWallpapersTask implements Runnable {

		private List<Wallpaper> wallpapers;
		private boolean isHistoric = false;



		DownloadWallpapersTask(List<Wallpaper> wallpapers, boolean isHistoric) {
			this.wallpapers = wallpapers;
			this.isHistoric = isHistoric;
		}

		public void run() {
			long start = System.currentTimeMillis();

			// A null or empty list skips straight to the cache cleanup.
			if (wallpapers != null && wallpapers.size() > 0) {
				// cache the wallpapers from the db and inform gadget when a
				// picture is downloaded.
				for (Wallpaper wp : wallpapers) {
					Debug.print("Julian day for " + wp.getPublishdate() + " = " + wp.getJulianDay());

					try {
						// A failed download is logged and the loop moves on, so the remaining
						// wallpapers are still fetched; the broadcast follows only a successful
						// call. Historic wallpapers carry their portrait file path in C.Extra.ID,
						// and the others send WALLPAPERS_LOADED once each.
						downloadWallpapers(App.this, wp);

						if (isHistoric)
							sendBroadcast(new Intent(C.Broadcast.HISTORIC_WALLPAPER_LOADED)
									.putExtra(
											C.Extra.ID,
											wp.getCachedWallpaper(App.this,
													Configuration.ORIENTATION_PORTRAIT)
													.getPath()));
						else {
							sendBroadcast(new Intent(C.Broadcast.WALLPAPERS_LOADED));
						}

					} catch (ExecutionException e) {
						Debug.print("Error downloading " + wp.getId() + ": "
								+ e.getMessage());
						e.printStackTrace();
					} catch (InterruptedException e) {
						Debug.print("Error downloading " + wp.getId() + ": "
								+ e.getMessage());
						e.printStackTrace();
					} catch (IOException e) {
						Debug.print("Error downloading " + wp.getId() + ": "
								+ e.getMessage());
						e.printStackTrace();
					} catch (TimeoutException e) {
						Debug.print("Error downloading " + wp.getId() + ": "
								+ e.getMessage());
						e.printStackTrace();
					}
				}
			}

			long end = System.currentTimeMillis();
			Debug.print("Caching the wallpapers took " + (end - start) + "ms");
			// Runs after all downloads, so older cache directories are removed even when no
			// wallpapers were given.
			clearOldCacheEntries();
		}
	}

	/**
	 * Download the portrait and landscape versions of the wallpaper into its
	 * cache dir, unless they are already there.
	 * 
	 * @param context
	 * @throws IOException
	 * @throws TimeoutException
	 * @throws InterruptedException
	 * @throws ExecutionException
	 */
	private void downloadWallpapers(Context context, Wallpaper wp)
			throws ExecutionException, InterruptedException, IOException,
			TimeoutException {

		// Creates the wallpaper's cache directory, then fetches each orientation only if its file
		// is absent, so a rerun after a partial failure downloads only what is missing. aq.sync
		// blocks until each transfer finishes, and both callers run this on worker threads.
		File cacheDir = wp.getCacheDir(context);
		if (!cacheDir.exists()) {
			FileUtils.forceMkdir(cacheDir);
		}

		File fileLS = wp.getCachedWallpaper(context,
				Configuration.ORIENTATION_LANDSCAPE);
		File filePT = wp.getCachedWallpaper(context,
				Configuration.ORIENTATION_PORTRAIT);

		AQuery aq = new AQuery(context);

		if (!filePT.exists()) {
			AjaxCallback<File> cb = new AjaxCallback<File>();
			cb.url(wp.getFull_portrait()).type(File.class).targetFile(filePT);
			aq.sync(cb);
		} else {
			Debug.print("Portrait file already exists");
		}

		if (!fileLS.exists()) {
			AjaxCallback<File> cb = new AjaxCallback<File>();
			cb.url(wp.getFull_landscape()).type(File.class).targetFile(fileLS);
			aq.sync(cb);
		} else {
			Debug.print("Landscape file already exists");
		}

	}

	public void clearOldCacheEntries() {
		// Deletes cache subdirectories whose name contains "fc-" followed by a number lower than
		// the database's maximum julian day. With a maximum of 120, "fc-119" is emptied and
		// removed, while "fc-120" and names without digits stay. Numbers too long for a long are
		// logged and kept.
		final long julianDay = Database.getInstance(this).getMaxJulian();

		File cacheDir = getCacheDir();
		if (cacheDir != null) {
			File[] toDelete = cacheDir.listFiles(new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					boolean result = false;
					if (pathname != null) {
						Matcher m = CACHE_DIR_PATTERN.matcher(pathname
								.getName());
						if (m.find()) {
							try {
								long dir = Long.parseLong(m.group(1));
								result = dir < julianDay;
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
					}
					return result;
				}
			});
			// cleanDirectory throws IllegalArgumentException for a plain file; it is caught, so a
			// matching entry that is not a directory stays in place.
			for (File f : toDelete) {
				try {
					FileUtils.cleanDirectory(f);
					boolean deleted = f.delete();
					Debug.print("delete cache dir: " + f.toString()
							+ " deleted: " + deleted);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * The pattern is used with find, so the "fc-" prefix may appear anywhere in the name.
	 */
	private static final Pattern CACHE_DIR_PATTERN = Pattern
			.compile("fc-(\\d+)");

	private void getExtensions(boolean force) {
		// Same throttle-or-force rule as getSubscriptions, but with no in-flight guard.
		if (System.currentTimeMillis() >= nextExtensionsUpdate || force) {
			this.welnolixService.getExtensions(
					App.getUuid(),
					C.API.getExtensionIdentifier(),
					new Callback<WelnolixResponse>() {

						@Override
						public void success(
								WelnolixResponse welnolixResponse,
								Response response) {
							// Extensions are replaced and announced only when a body is present,
							// but the throttle time advances for any successful response.
							if (WelnolixResponse.isSuccess(welnolixResponse)) {
								if (welnolixResponse.body != null) {
									Database.getInstance(App.this)
											.replaceExtensions(
													welnolixResponse.body.extensions);
									sendBroadcast(new Intent(
											C.Broadcast.EXTENSIONS_LOADED));
									ottoBus.post(new ExtensionsUpdated());
								}
								nextExtensionsUpdate = System
										.currentTimeMillis()
										+ C.Const.EXTENSIONS_UPDATE_INTERVAL;
								defaultPrefs
										.edit()
										.putLong(C.Preference.EXTENSIONS_NEXT_UPDATE,
												nextExtensionsUpdate).apply();
							}
							
							// the history is only available with a single extension
							if (Database.getInstance(App.this).getExtensionCount() == 1) {
								// Also reached after an unsuccessful body, counting whatever
								// extensions the database already holds.
								getHistory();
							} else {
								Debug.print("Multiple extensions so history is disabled.");
							}

						}

						@Override
						public void failure(
								RetrofitError retrofitError) {
						}
					});
		} else {
			Debug.print("No update for extensions needed.");
		}
	}

	/**
	 * Request older wallpapers from the server, store them to the db and the
	 * cache dir and announce each downloaded wallpaper.
	 */
	public void getHistory() {
		Debug.print("Updating history.");

		// Requests up to MAX_HISTORY_IN_DAYS days ending yesterday; "%tF" formats yesterday's
		// millis as year-month-day in the default time zone.
		this.welnolixService.getHistory(C.Const.MAX_HISTORY_IN_DAYS, String.format("%tF", DateTime.now().minusDays(1).getMillis()), App.getUuid(), C.API.getExtensionIdentifier(),
				new Callback<WelnolixResponse>() {

					@Override
					public void success(WelnolixResponse welnolixResponse,
							Response response) {
						// Only a complete body is stored. The HISTORY_UPDATED flag goes to the
						// default preferences, not sPrefs, and the downloads run as historic, so
						// each announces its portrait path.
						if (WelnolixResponse.isSuccess(welnolixResponse)
								&& welnolixResponse.body != null
								&& welnolixResponse.body.history != null
								&& welnolixResponse.body.history.wallpapers != null) {

							Database.getInstance(App.this).updateWallpapers(
									welnolixResponse.body.history.wallpapers);
							final SharedPreferences pref = PreferenceManager
									.getDefaultSharedPreferences(App.this);
							pref.edit()
									.putBoolean(C.Preference.HISTORY_UPDATED,
											true).apply();
							new Thread(new DownloadWallpapersTask(
									welnolixResponse.body.history.wallpapers,
									true)).start();

						}
					}

					@Override
					public void failure(RetrofitError retrofitError) {
					}
				});
	}

	/**
	 * Runs on the thread started in onCreate. For each row whose file for the current orientation
	 * is missing, both orientations are downloaded. With exactly one extension, rows from the
	 * third onward are announced as historic with their portrait path, and all others as
	 * WALLPAPERS_LOADED. Failures are logged per row and the walk continues.
	 */
	private void checkCachedWallpaperEntries() {
		Debug.print("Checking cached wallpapers");
		Cursor c = Database.getInstance(this).getMostRecentWallpapersCursor();
		if (c.moveToFirst()) {
			do {
				Wallpaper wp = new Wallpaper(c);
				File file = wp.getCachedWallpaper(this, getResources()
						.getConfiguration().orientation);
				if(!file.exists()){
                    try {
                        downloadWallpapers(this, wp);
                        if (Database.getInstance(this).getExtensionCount() == 1 && c.getPosition()>1) {
                                sendBroadcast(new Intent(C.Broadcast.HISTORIC_WALLPAPER_LOADED)
                                                .putExtra(
                                                        C.Extra.ID,
                                                        wp.getCachedWallpaper(this,
                                                                Configuration.ORIENTATION_PORTRAIT)
                                                                .getPath())
                                );
                        } else {
                            sendBroadcast(new Intent(
                                            C.Broadcast.WALLPAPERS_LOADED));
                        }
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                    }
				} else {
					Debug.print("Wallpaper already cached.");
				}
			} while (c.moveToNext());
		}
		// An empty cursor skips the loop but still reaches this close.
		c.close();
	}
}
