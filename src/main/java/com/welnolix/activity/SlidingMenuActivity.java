/*
 * Base activity for every screen that shows the left sliding menu. It builds the menu, wires the
 * menu button, keeps the current screen's menu entry highlighted and moves between screens with a
 * slide-out animation. It also pairs analytics start and stop calls with the activity lifecycle.
 * While the device is offline it listens for connectivity so app startup can run once a network
 * appears. On each resume it checks Play Services and makes sure a GCM registration id exists; a
 * new id is fetched on a background thread, posted to the backend, and saved with the app version
 * code only after the backend reports success.
 */
package com.welnolix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.net.ConnectivityManagerCompat;
import android.util.StateSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.welnolix.App;
import com.welnolix.C;
import com.welnolix.Debug;
import com.welnolix.R;
import com.welnolix.fragment.LoginDialog;
import com.welnolix.object.WelnolixPushRegistration;
import com.welnolix.object.WelnolixResponse;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.IOException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressWarnings("unused")
abstract public class SlidingMenuActivity extends FragmentActivity {
    /**
     * Request code handed to the Play Services error dialog; no code in this class reads it back.
     */
    static private final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Created in onCreate but attached to the window in onPostCreate only when the layout has a
     * menu button; subclasses use it to toggle or close the menu.
     */
    protected SlidingMenu slidingMenu;

    protected App app;
    /**
     * The menu entry currently drawn as selected; setCurrentButton clears it before selecting
     * another, so at most one entry is selected.
     */
    private View mCurrentButton;
    /**
     * This screen's own menu entry, looked up once in onPostCreate via getMenuButtonId and
     * selected again on every resume.
     */
    private View mMyButton;

    /**
     * True only between the registerReceiver in onResume and the unregister in onPause, because
     * unregistering a receiver that was never registered throws.
     */
    private boolean isConnectivityRegistered = false;
    private ConnectivityManager connectivityManager;
    private BroadcastReceiver connectivityReceiver;

    /**
     * Created in onResume once Play Services passes, or lazily on the background thread if still
     * null.
     */
    private GoogleCloudMessaging gcm;
    /**
     * Holds the stored id after onResume, or the new id written by the background task; the
     * backend callback reads this field when it saves it.
     */
    private String regId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException unless the application object is an App.
        this.app = (App) getApplication();

        // configure the SlidingMenu
        slidingMenu = new SlidingMenu(this);
        // The menu sits on the left and opens by dragging from the screen-edge margin. The content
        // keeps the offset from slidingmenu_offset visible, and the menu scrolls at a quarter of
        // the content's speed.
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.setBehindScrollScale(0.25f);
        slidingMenu.setMenu(R.layout.menu);
        slidingMenu.setShadowWidthRes(R.dimen.menu_shadow);
        slidingMenu.setShadowDrawable(R.drawable.menu_shadow);

        // Each opening of the menu is sent to analytics as its own "menu" screen view.
        slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                sendScreen("menu");
            }
        });

        // Logged-out users cannot drag the menu open; the menu button then shows the login dialog
        // instead.
        setSlidingEnabled(app.isLoggedIn());

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Built here but registered in onResume only when there is no active network, so it hears
        // connectivity changes only while this screen is in the foreground after starting offline.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    Debug.print("Connectivity action");

                    // The helper may return null, which is treated the same as not connected.
                    NetworkInfo networkInfo = ConnectivityManagerCompat.getNetworkInfoFromBroadcast(
                            connectivityManager, intent);
                    if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                        Debug.print("ConnectedOrConnecting");
                        // Runs on every connected-or-connecting broadcast received while
                        // registered, so doStartup can run more than once before onPause
                        // unregisters.
                        app.doStartup();
                    } else {
                        Debug.print("Not connected");
                    }
                }
            }
        };

    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Returns true only on SUCCESS. A recoverable error shows the dialog and returns false, so
        // GCM setup is skipped for this resume and tried again on the next.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Debug.print("This device is not supported.");
                // Without Play Services the device cannot be supported, so this screen closes.
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Each call sets the analytics logger to verbose again. set stores the screen name on the
     * shared tracker, so later hits also carry it until another name is set.
     */
    protected void sendScreen(String screenName) {
        // Verbose analytics logging
        GoogleAnalytics.getInstance(this).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);

        Tracker easyTracker = EasyTracker.getInstance(this);

        // Send a screen view.
        easyTracker.set("&cd", screenName);
        // Builds an app-view hit that uses the screen name set just above.
        easyTracker.send(MapBuilder.createAppView().build());
    }

    /**
     * Must not be called before onCreate has built slidingMenu.
     */
    public void setSlidingEnabled(boolean b) {
        slidingMenu.setSlidingEnabled(b);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Layouts without this button never attach the menu, so its entries are then not in this
        // activity's view tree.
        ImageButton button = (ImageButton) findViewById(R.id.menubutton);
        if (button != null) {
            // SLIDING_CONTENT slides only the content area and leaves the window decor in place.
            slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Login state is checked on each tap rather than cached, so after logging in
                    // the same button opens the menu.
                    if (!app.isLoggedIn()) {
                        LoginDialog f = new LoginDialog();
                        f.show(getSupportFragmentManager(), "loginDialog");
                    } else {
                        slidingMenu.toggle();
                    }
                }
            });
        }

        // Looked up after attaching so that menu entries can be found; a null result is allowed
        // because setCurrentButton accepts null.
        mMyButton = findViewById(getMenuButtonId());
    }

    /*
      Each activity should return the id of their button when this function is called
	 */
    abstract public int getMenuButtonId();

    /**
     * Expects the menu to be attached, because the five entries are looked up without null checks.
     * Each view gets its own new drawable because one drawable instance tracks the state of only
     * one view.
     */
    protected void setMenuButtonBackgrounds(int colour)
    {
        findViewById(R.id.menu_calendar_day).setBackgroundDrawable(getMenuButtonBg(colour));
        findViewById(R.id.menu_calendar_month).setBackgroundDrawable(getMenuButtonBg(colour));
        findViewById(R.id.menu_fixtures).setBackgroundDrawable(getMenuButtonBg(colour));
        findViewById(R.id.menu_calendars).setBackgroundDrawable(getMenuButtonBg(colour));
        findViewById(R.id.menu_contact).setBackgroundDrawable(getMenuButtonBg(colour));

        // The toolbar buttons exist only in some layouts, so each is checked for null.
        ImageButton menu_button = (ImageButton)findViewById(R.id.menubutton);
        if (menu_button != null)
        {
            menu_button.setBackgroundDrawable(getButtonBg(colour));
        }
        ImageButton addevent_button = (ImageButton)findViewById(R.id.addeventbutton);
        if (addevent_button != null)
        {
            addevent_button.setBackgroundDrawable(getButtonBg(colour));
        }
    }

    /**
     * StateListDrawable uses the first state that matches, so the order matters: a pressed entry
     * shows white even when it is also selected, a selected entry shows the colour, and the
     * wildcard state is the fallback.
     */
    protected StateListDrawable getMenuButtonBg(int colour) {
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.WHITE));
        bg.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(colour));

        // Default background
        bg.addState(StateSet.WILD_CARD, this.getResources().getDrawable(R.drawable.menu_item_bg));
        return bg;
    }

    /**
     * Toolbar buttons have no selected state, so the colour appears only while pressed.
     */
    protected StateListDrawable getButtonBg(int colour)
    {
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(colour));

        // Default background
        bg.addState(StateSet.WILD_CARD, this.getResources().getDrawable(R.drawable.menu_item_bg));
        return bg;
    }

    /**
     * Passing the same view does nothing, and passing null only clears the old selection; the
     * selected flag drives the colour from getMenuButtonBg.
     */
    private void setCurrentButton(View v)
    {
        if (v != mCurrentButton)
        {
            // deselect the previous button
            if (mCurrentButton != null)
            {
                mCurrentButton.setSelected(false);
            }
            mCurrentButton = v;
            if (mCurrentButton != null)
            {
                mCurrentButton.setSelected(true);
            }
        }
    }

    @Override
    protected void onStart() {
        // activityStart here is paired with activityStop in onStop so analytics opens and closes a
        // session per visible activity.
        super.onStart();
        // Activity visible to user.

        // Get an EasyTracker
        EasyTracker easyTracker = EasyTracker.getInstance(getApplicationContext());

        // Start the new activity.
        easyTracker.activityStart(this);
        // Session started and page tracked.
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Activity no longer visible.

        // Get an EasyTracker
        EasyTracker easyTracker = EasyTracker.getInstance(getApplicationContext());

        // Stop the activity.
        easyTracker.activityStop(this);
        // Page view tracked and session complete.
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check for connectivity
        if (connectivityManager.getActiveNetworkInfo() == null) {
            // Register the intent filter
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            isConnectivityRegistered = true;
        }

        // Restores this screen's highlight each time it returns to the foreground.
        setCurrentButton(mMyButton);

        // Check google play services
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
            // Empty when no id is stored or the app version changed since it was stored.
            regId = getRegistrationId(getApplicationContext());

            // Registration repeats on every resume until a backend success saves an id.
            if (regId.isEmpty()) {
                registerInBackground();
            } else {
                Debug.print("GCM registration id: " + regId);
            }
        }
    }

    @Override
    protected void onPause() {
        // Check the status
        if (isConnectivityRegistered) {
            unregisterReceiver(connectivityReceiver);
            isConnectivityRegistered = false;
        }

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // When the menu is open, Back closes it with animation instead of leaving the screen.
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.showContent(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The handlers take a single View, the signature layout onClick handlers need. Tapping the
     * entry for the screen already shown just closes the menu; any other entry is highlighted and
     * opened through the slide-out animation.
     */
    public void openDayAgenda(View v) {
        setCurrentButton(v);
        if (this instanceof AgendaDayActivity)
            slidingMenu.toggle();
        else
            startActivityFromMenu(new Intent(this, AgendaDayActivity.class));
    }

    public void openMonthAgenda(View v) {
        setCurrentButton(v);
        if (this instanceof AgendaMonthActivity)
            slidingMenu.toggle();
        else
            startActivityFromMenu(new Intent(this, AgendaMonthActivity.class));
    }

    public void openCalendarPicker(View v) {
        setCurrentButton(v);
        if (this instanceof CalendarsActivity)
            slidingMenu.toggle();
        else
            startActivityFromMenu(new Intent(this, CalendarsActivity.class));
    }

    /**
     * startActivityFromMenu checks the update flag before this line sets it. As a result, the
     * forced subscription refresh happens on a later menu navigation, not on this one.
     */
    public void openChannelPicker(View v) {
        setCurrentButton(v);
        if (this instanceof ChannelsActivity)
            slidingMenu.toggle();
        else {
            startActivityFromMenu(new Intent(this, ChannelsActivity.class));
            app.setSubscriptionsNeedUpdate(true);
        }
    }

    public void openContactPage(View v) {
        setCurrentButton(v);
        if (this instanceof ContactActivity)
            slidingMenu.toggle();
        else
            startActivityFromMenu(new Intent(this, ContactActivity.class));
    }

    public void openGameList(View v) {
		setCurrentButton(v);
        if (this instanceof GamesActivity)
            slidingMenu.toggle();
        else
            startActivityFromMenu(new Intent(this, GamesActivity.class));
	}

    public void openBroadcastList(View v) {
		setCurrentButton(v);
        if (this instanceof BroadcastsActivity)
            slidingMenu.toggle();
        else
            startActivityFromMenu(new Intent(this, BroadcastsActivity.class));
	}

    public void openSubscriptionsActivity(View v) {
        setCurrentButton(v);
        if (this instanceof SubscriptionsActivity)
            slidingMenu.toggle();
        else
            startActivityFromMenu(new Intent(this, SubscriptionsActivity.class));
    }

    /**
     * The current content slides out to the right, and the next screen starts only when the
     * animation ends. finish then removes this screen, so menu screens do not pile up on the back
     * stack.
     */
    private void startActivityFromMenu(final Intent intent) {
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_no_anim);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
        // Keeps the content at its end position so it does not jump back before finish takes
        // effect.
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                startActivity(intent);
                // Called after startActivity so the enter and exit animations apply to this
                // switch.
                overridePendingTransition(R.anim.activity_left_in, R.anim.activity_no_anim);
                finish();
            }
        });
        slidingMenu.getContent().startAnimation(anim);
        // Runs straight away, before the animation ends. Clearing the flag means one forced
        // refresh per request.
        if (app.doSubscriptionsNeedUpdate()) {
            Debug.print("subscriptions to be refreshed");
            app.getSubscriptions(true);
            app.setSubscriptionsNeedUpdate(false);
        }
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        // The context is used only for the version check; the id and version are read from the
        // same preferences file.
        final SharedPreferences prefs = getGCMPreferences();
        String registrationId = prefs.getString(C.Preference.GCM_REG_ID, "");
        if (registrationId.isEmpty()) {
            Debug.print("Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(C.Preference.APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // Example: id saved on version 5 and now running 6 returns "", so onResume registers
        // again; the old id stays stored until storeRegistrationId overwrites it.
        if (registeredVersion != currentVersion) {
            Debug.print("App version changed.");
            return "";
        }
        return registrationId;
    }

    private SharedPreferences getGCMPreferences() {
        // The file name comes from SlidingMenuActivity itself, not from the subclass, so every
        // screen shares one stored id.
        return getSharedPreferences(SlidingMenuActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        // The app's own package is always installed, so the checked exception is wrapped as
        // unchecked and callers need not handle it.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        // gcm.register does network I/O and blocks, so it runs on a background thread;
        // onPostExecute logs the result on the UI thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    // Throws IOException on failure. In that case regId keeps its previous value
                    // and the catch below records the error message.
                    regId = gcm.register(getString(R.string.gcm_sender_id));

                    msg = "Device registered, registration ID=" + regId;
                    Debug.print("Should send to backend by now.");

                    // Send the registration ID to the server, which persists it once the server
                    // has it - no need to register again.
                    sendRegistrationIdToBackend();
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    // No retry here; registration is attempted again on the next resume.
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Debug.print(msg);
            }
        }.execute(null, null, null);
    }

    private void sendRegistrationIdToBackend() {
        // The URL is only logged; the request itself is built by the service call below.
        String url = C.API.postRegistrationId(App.getUuid());
        Debug.print("Posting regid to : " + url);

        // Sends the current regId field asynchronously through the Callback; the background task
        // does not wait for the result.
        app.getWelnolixService().setPushRegId(new WelnolixPushRegistration(regId), App.getUuid(), C.API.getExtensionIdentifier(), new Callback<WelnolixResponse>() {
            public void success(WelnolixResponse welnolixResponse, Response response) {
                // The id is saved only when the response body reports success. An HTTP success
                // with a failure body stores nothing, so the next resume registers again.
                if (WelnolixResponse.isSuccess(welnolixResponse)) {
                    Debug.print("Sent registration to backend: " + response);
                    storeRegistrationId(getApplicationContext(), regId);
                }
            }
            public void failure(RetrofitError retrofitError) {
                // Nothing is stored, so the next resume registers and sends the id again.
            }
        });
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // The version code is saved with the id so getRegistrationId can spot an upgrade; apply
        // writes the change asynchronously.
        final SharedPreferences prefs = getGCMPreferences();
        int appVersion = getAppVersion(context);
        Debug.print("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(C.Preference.GCM_REG_ID, regId);
        editor.putInt(C.Preference.APP_VERSION, appVersion);
        editor.apply();
    }
}
