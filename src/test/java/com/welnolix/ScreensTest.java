/*
 * Robolectric tests that build each screen, drive it through its views (clicks, list rows,
 * dialogs) and check several results: what the screen shows, what it stores in the database, which
 * alarms it schedules, which intents it starts and what reaches the backend. Most tests call the
 * inherited startUp before opening a screen. They then let asynchronous work finish with idle or
 * with waitFor and a named condition. Rows and links are found by their visible text through
 * withText and row. refuseConnections swaps the app's service for one that cannot connect, so the
 * same screens can be checked on their failure paths.
 */
package com.welnolix;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.CalendarContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.welnolix.activity.AgendaDayActivity;
import com.welnolix.activity.BroadcastsActivity;
import com.welnolix.activity.CalendarsActivity;
import com.welnolix.activity.ChannelsActivity;
import com.welnolix.activity.ContactActivity;
import com.welnolix.activity.GamesActivity;
import com.welnolix.activity.IconChooser;
import com.welnolix.activity.SubscriptionsActivity;
import com.welnolix.fragment.LoginDialog;
import com.welnolix.handler.CalendarHandler;
import com.welnolix.object.Fixture;
import com.welnolix.object.Wallpaper;
import com.welnolix.object.WelnolixResponse;
import com.welnolix.service.WelnolixService;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import retrofit.RestAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The screens, opened by their intents as the menu opens them.
 */
public class ScreensTest extends AppTestCase {

    /**
     * Robolectric's setup runs the whole start-up lifecycle up to a visible activity. The idle
     * afterwards lets work posted during start-up finish before the caller reads any views.
     */
    private <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        return activity;
    }

    /** The first view below root whose text is the given one. */
    static View withText(View root, String text) {
        // Searches depth first in pre-order, so the root itself wins over its children, and the
        // first matching child in index order wins over later ones. The text must match exactly,
        // character for character, after toString.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null means no match; callers dereference the result directly, so a missing label fails
        // the test with a NullPointerException.
        return null;
    }

    /**
     * Returns the list's direct child that holds the label, so callers can reach the row's other
     * views (checkbox, add, remove, busy) by id. Only rows currently laid out are searched,
     * because getChildCount counts attached children, not adapter items.
     */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        // Reads the alarms recorded by Robolectric's AlarmManager shadow; cancelled alarms drop
        // out of this list, which is why an unticked fixture leaves it empty.
        return Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Points the app's welnolixService at a local port where no server listens, so every request
     * the screens make fails with a connection error.
     */
    private void refuseConnections() throws Exception {
        set(app, "welnolixService", new RestAdapter.Builder().setEndpoint("http://127.0.0.1:1").build().create(WelnolixService.class));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theCurrentWallpaperShowsBehindTheScreenAndColoursTheMenu() throws Exception {
        Database db = Database.getInstance(app);
        db.updateWallpapers(list(wallpaper(101, "1", 0)));
        Wallpaper wp = db.getMostRecentWallpapers().get(0);
        // The cache directory must exist first, or the FileOutputStream below cannot create the
        // file.
        wp.getCacheDir(app).mkdirs();
        // The file is chosen by the current orientation, so it is the one the screen looks up at
        // start. Native graphics mode makes compress write real PNG bytes that can be decoded
        // again.
        try (OutputStream out = new FileOutputStream(wp.getCachedWallpaper(app, app.getResources().getConfiguration().orientation))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContactActivity contact = open(ContactActivity.class);
        assertTrue(contact.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);
        assertTrue(contact.findViewById(R.id.menu_calendar_day).getBackground() instanceof android.graphics.drawable.StateListDrawable);
    }

    @Test
    public void theSubscriptionsScreenListsChannelsAndItsBuyButtonStartsAPurchase() throws Exception {
        startUp();
        SubscriptionsActivity screen = open(SubscriptionsActivity.class);
        final Button buy = (Button) screen.findViewById(R.id.buy);
        // The button's label is filled in only after the billing product details arrive, so the
        // test waits until it is not empty before comparing it.
        waitFor("the product details", () -> buy.getText().length() > 0);
        assertEquals("All channels EUR 1.99", buy.getText().toString());
        assertEquals(2, ((ListView) screen.findViewById(R.id.subscriptions)).getAdapter().getCount());

        buy.performClick();
        // A single click gives exactly one purchase request, for the subscription id.
        assertEquals(Arrays.asList(C.SUBSCRIPTION_ID), billing.buyRequests);
    }

    @Test
    public void connectivityComingBackRunsTheStartUpAgainAndThePushIdReachesTheBackend() throws Exception {
        startUp();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device looks offline before the screen opens. The push
        // registration is still expected to reach the backend.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        open(AgendaDayActivity.class);
        waitFor("the push registration", () -> backend.pushRegId(App.getUuid()) != null);
        assertEquals(GoogleCloudMessaging.getInstance(app).register(app.getString(R.string.gcm_sender_id)),
                backend.pushRegId(App.getUuid()));

        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected);
        // The broadcast carries a connected Wi-Fi network. The screen is expected to rerun the
        // start-up, seen as a second set_language request after the one from startUp.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected));
        waitFor("the start-up again", () -> requests("set_language") == 2);
    }

    @Test
    public void aPushIdTheBackendDidNotGetIsSentAgainOnTheNextResume() throws Exception {
        startUp();
        WelnolixService service = app.getWelnolixService();
        // While connections are refused, the screen's attempt to send the push id fails. The sleep
        // and the idle let that failed attempt finish before the real service is put back.
        refuseConnections();
        ActivityController<AgendaDayActivity> day = Robolectric.buildActivity(AgendaDayActivity.class).setup();
        Thread.sleep(500);
        idle();
        set(app, "welnolixService", service);
        // Pausing and then resuming the same instance is what makes it send the push id again.
        day.pause().resume();
        waitFor("the push registration", () -> backend.pushRegId(App.getUuid()) != null);
    }

    @Test
    public void theIconChooserOffersCategoryTabsAndPutsTheChoiceFirstInTheRecentList() throws Exception {
        // The extra marks icon 0 as the current choice.
        IconChooser chooser = Robolectric.buildActivity(IconChooser.class,
                new Intent(app, IconChooser.class).putExtra("icon", 0)).setup().get();
        idle();
        ViewGroup tabs = (ViewGroup) chooser.findViewById(R.id.tabs);
        ViewPager pager = (ViewPager) chooser.findViewById(R.id.pager);
        // Six tabs, each tied to the pager page of the same index; page 0 holds the recent list.
        assertEquals(6, tabs.getChildCount());
        tabs.getChildAt(1).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(1).isSelected());

        ListView recent = (ListView) pager.getChildAt(0).findViewById(R.id.list);
        assertEquals(2, recent.getAdapter().getCount());
        ListView food = null;
        // The category page is picked by its row count: the first page whose list has three rows.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = (ListView) pager.getChildAt(i).findViewById(R.id.list);
            if (food == null && list.getAdapter().getCount() == 3) {
                food = list;
            }
        }
        // The row is built straight from the adapter rather than from the laid-out list. Its child
        // 1 shows the current icon 0 as selected, and clicking child 4 picks icon 3, as the result
        // intent confirms.
        ViewGroup firstRow = (ViewGroup) food.getAdapter().getView(0, null, food);
        assertTrue(firstRow.getChildAt(1).isSelected());
        firstRow.getChildAt(4).performClick();

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(chooser).getResultCode());
        assertEquals(3, Shadows.shadowOf(chooser).getResultIntent().getIntExtra("icon", -1));
        // The chosen icon 3 moves to the front of the stored recent list, followed by 0 and the
        // rest.
        assertEquals(Arrays.asList(3, 0, 1, 100, 101, 200, 201, 300), App.loadIntegersFromPrefs("recent_icons"));
    }

    @Test
    public void aCalendarsBoxDecidesWhetherItsEventsShow() throws Exception {
        // Inserts one event into calendar 1 through the content resolver, running today from 12:00
        // to 13:00, so the handler sees exactly one event today.
        ContentValues event = new ContentValues();
        event.put("calendar_id", 1);
        event.put("title", "Dentist");
        event.put("dtstart", DateTime.now().withTime(12, 0, 0, 0).getMillis());
        event.put("dtend", DateTime.now().withTime(13, 0, 0, 0).getMillis());
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
        assertEquals(1, CalendarHandler.getInstance().getEvents(DateTime.now()).size());

        CalendarsActivity screen = open(CalendarsActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.list);
        View personal = row(list, "Personal");
        assertTrue(((CheckBox) personal.findViewById(R.id.checkbox)).isChecked());
        // Clicking the Personal row (position 0, id 1) turns that calendar off. The screen signals
        // the change with a CALENDAR_CHANGED broadcast, after which today's event no longer
        // counts.
        list.performItemClick(personal, 0, 1);
        waitFor("the calendar change", () -> broadcasts("CALENDAR_CHANGED").size() > 0);
        assertEquals(0, CalendarHandler.getInstance().getEvents(DateTime.now()).size());
        idle();
        // The row is looked up again because the list may have rebuilt its children since the
        // click.
        assertFalse(((CheckBox) row((ListView) screen.findViewById(R.id.list), "Personal").findViewById(R.id.checkbox)).isChecked());
    }

    @Test
    public void aChannelIsAddedAndRemovedOnTheBackendWithABusyMarkMeanwhile() throws Exception {
        startUp();
        ChannelsActivity screen = open(ChannelsActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.list);
        View academy = row(list, "Academy");
        academy.findViewById(R.id.add).performClick();
        // The busy mark shows right after the click, before the backend answers. It is read from a
        // view built freshly by the adapter at position 1, so it comes from the row's data, not
        // from the clicked view.
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.busy).getVisibility());
        // The add counts only once the backend holds channel 2 and the row has switched to its
        // remove button; the busy mark is then hidden again.
        waitFor("the subscription", () -> backend.subscriptions(App.getUuid()).contains("2")
                && row(list, "Academy").findViewById(R.id.remove).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, row(list, "Academy").findViewById(R.id.busy).getVisibility());

        row(list, "Academy").findViewById(R.id.remove).performClick();
        waitFor("the removal", () -> !backend.subscriptions(App.getUuid()).contains("2")
                && row(list, "Academy").findViewById(R.id.add).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aChannelAlreadyHeldCountsAsAddedAndAFailureLeavesItAsItWas() throws Exception {
        startUp();
        ChannelsActivity screen = open(ChannelsActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.list);
        row(list, "Academy").findViewById(R.id.add).performClick();
        waitFor("the subscription", () -> row(list, "Academy").findViewById(R.id.remove).getVisibility() == View.VISIBLE);
        // The local mark is lost, as after a reinstall; the backend still holds the channel.
        Database.getInstance(app).toggleExtension("2", false);
        ((android.support.v4.widget.CursorAdapter) list.getAdapter()).changeCursor(Database.getInstance(app).getExtensions());
        idle();
        row(list, "Academy").findViewById(R.id.add).performClick();
        // The backend answers this second add with error 1012, and the screen still ends with the
        // channel shown as added.
        waitFor("error 1012", () -> row(list, "Academy").findViewById(R.id.remove).getVisibility() == View.VISIBLE);

        refuseConnections();
        row(list, "First team").findViewById(R.id.add).performClick();
        // After a failed add the busy mark clears and the add button stays, leaving the row as it
        // was.
        waitFor("the failure", () -> row(list, "First team").findViewById(R.id.busy).getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, row(list, "First team").findViewById(R.id.add).getVisibility());
    }

    @Test
    public void theFixturesScreenShowsItsInstructionsUntilConfirmedAndATickSetsTheAlarmAndShowsOnBothScreens() throws Exception {
        startUp();
        GamesActivity games = open(GamesActivity.class);
        // The instructions dialog opens on its own the first time the fixtures screen is shown.
        AlertDialog instructions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.programs_instructions_message),
                Shadows.shadowOf(instructions).getMessage().toString());
        instructions.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();

        ListView list = (ListView) games.findViewById(R.id.eventlist);
        Fixture home = Database.getInstance(app).getEvents(false).get(0);
        // The list has a header with the first fixture's month name.
        assertNotNull(withText(list, home.getStartDate().toString("MMMM")));
        CheckBox box = (CheckBox) row(list, "Home match").findViewById(R.id.checkbox);
        // Ticking the box stores the fixture as one to be notified of. It also sets one alarm at
        // the fixture's start minus NOTIFICATION_OFFSET.
        box.performClick();
        assertTrue(Database.getInstance(app).getEvents(true).get(0).summary.equals("Home match"));
        assertEquals(1, alarms().size());
        assertEquals(home.getStartDate().getMillis() - C.Const.NOTIFICATION_OFFSET, alarms().get(0).triggerAtTime);
        // Position 1 is rebuilt from the adapter, so the tick must live in the stored data. The
        // broadcasts screen then shows the same tick.
        assertTrue(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.checkbox)).isChecked());
        ListView broadcasts = (ListView) open(BroadcastsActivity.class).findViewById(R.id.eventlist);
        assertTrue(((CheckBox) row(broadcasts, "Home match").findViewById(R.id.checkbox)).isChecked());
        // Unticking cancels the alarm and removes the stored fixture.
        box.performClick();
        assertEquals(0, alarms().size());
        assertEquals(0, Database.getInstance(app).getEvents(true).size());

        // The recorded dialogs are cleared, so the null below shows that, once confirmed, the
        // instructions do not open again.
        ShadowAlertDialog.reset();
        open(GamesActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theBroadcastsScreenListsTodayAndTomorrowWithABoxToBeNotified() throws Exception {
        startUp();
        // Fetches the fixtures from now to one day ahead, the same range the screen is expected to
        // list.
        List<Fixture> soon = App.getMatches(DateTime.now(), DateTime.now().plusDays(1));
        BroadcastsActivity screen = open(BroadcastsActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.eventlist);
        // The list holds one row per fixture plus one header per distinct start day. For example,
        // three fixtures over two days give five rows.
        assertEquals(soon.size() + (Utils0.days(soon)), list.getAdapter().getCount());
        // The first header reads Today or Tomorrow, depending on the first fixture's start day.
        assertNotNull(withText(list, Utils0.isToday(soon.get(0)) ? "Today" : "Tomorrow"));

        ((CheckBox) row(list, soon.get(0).summary).findViewById(R.id.checkbox)).performClick();
        assertEquals(soon.get(0).id, Database.getInstance(app).getEvents(true).get(0).id);
        assertEquals(1, alarms().size());
    }

    @Test
    public void eachContactLinkOpensItsAddress() throws Exception {
        ContactActivity contact = open(ContactActivity.class);
        View root = contact.findViewById(android.R.id.content);
        // Each pair links a label string to the link string its click must open.
        int[][] links = {{R.string.contact_feedback, R.string.contact_feedback_link}, {R.string.contact_twitter, R.string.contact_twitter_link},
                {R.string.contact_facebook, R.string.contact_facebook_link}, {R.string.contact_review, R.string.contact_review_link},
                {R.string.contact_download, R.string.contact_download_link}};
        for (int[] link : links) {
            withText(root, app.getString(link[0])).performClick();
            // getNextStartedActivity takes the intent off the recorded queue, so each pass of the
            // loop sees only the intent its own click started.
            Intent opened = Shadows.shadowOf(contact).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(app.getString(link[1]), opened.getDataString());
        }
    }

    private Dialog loginDialog(AgendaDayActivity day) {
        // While logged out, the menu button opens the login dialog fragment. The idle lets its
        // transaction commit before the fragment is looked up by tag.
        day.findViewById(R.id.menubutton).performClick();
        idle();
        return ((LoginDialog) day.getSupportFragmentManager().findFragmentByTag("loginDialog")).getDialog();
    }

    @Test
    public void aLoginCodeUnlocksTheMenuAndARefusalShowsTheBackendsMessageAndCode() throws Exception {
        startUp();
        AgendaDayActivity day = open(AgendaDayActivity.class);
        Dialog dialog = loginDialog(day);
        final TextView error = (TextView) dialog.findViewById(R.id.error_msg);
        ((EditText) dialog.findViewById(R.id.login_edit)).setText("guess");
        dialog.findViewById(R.id.login).performClick();
        waitFor("the refusal", () -> error.getText().length() > 0);
        // A refused code shows the backend's message and, on the next line, its code in brackets.
        assertEquals("Unknown code\n(1005)", error.getText().toString());
        assertFalse(app.isLoggedIn());

        // The backend accepts the upper-case code, yet the lower-case entry below still logs in.
        backend.acceptLoginCode("SEASON26");
        ((EditText) dialog.findViewById(R.id.login_edit)).setText("season26");
        dialog.findViewById(R.id.login).performClick();
        waitFor("the login", app::isLoggedIn);
        day.findViewById(R.id.menubutton).performClick();
        // The menu is the grandparent of the contact item; after login the menu button makes it
        // visible.
        assertEquals(View.VISIBLE, ((View) day.findViewById(R.id.menu_contact).getParent().getParent()).getVisibility());
    }

    @Test
    public void aLoginAnsweredAfterTheDialogClosedStillCounts() throws Exception {
        startUp();
        AgendaDayActivity day = open(AgendaDayActivity.class);
        Dialog dialog = loginDialog(day);
        backend.acceptLoginCode("SEASON27");
        ((EditText) dialog.findViewById(R.id.login_edit)).setText("season27");
        dialog.findViewById(R.id.login).performClick();
        ((LoginDialog) day.getSupportFragmentManager().findFragmentByTag("loginDialog")).dismiss();
        day.getSupportFragmentManager().executePendingTransactions();
        waitFor("the login", app::isLoggedIn);
    }

    @Test
    public void aLoginWithoutConnectionSaysSo() throws Exception {
        startUp();
        refuseConnections();
        Dialog dialog = loginDialog(open(AgendaDayActivity.class));
        final TextView error = (TextView) dialog.findViewById(R.id.error_msg);
        // Pressing login with no code typed and no connection shows the check-connection message.
        dialog.findViewById(R.id.login).performClick();
        waitFor("the failure", () -> error.getText().length() > 0);
        assertEquals(app.getString(R.string.error_check_connection), error.getText().toString());
    }

    @Test
    public void theSlidingMenuMovesBetweenTheScreens() throws Exception {
        // While logged in, the menu button toggles the sliding menu instead of opening the login
        // dialog.
        app.setLoggedIn(true);
        AgendaDayActivity day = open(AgendaDayActivity.class);
        View menu = (View) day.findViewById(R.id.menu_contact).getParent().getParent();
        assertEquals(View.GONE, menu.getVisibility());
        day.findViewById(R.id.menubutton).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());

        day.findViewById(R.id.menu_contact).performClick();
        // Advances the main looper's clock by two seconds so that navigation posted with a delay
        // runs before the started intent is read.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = Shadows.shadowOf(day).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), next.getComponent().getClassName());
        // Moving to another screen also finishes the day screen.
        assertTrue(day.isFinishing());
    }

    /** Day headers of a broadcast list. */
    static class Utils0 {
        /**
         * Compares local dates in the default time zone, so a fixture at any time today counts as
         * today.
         */
        static boolean isToday(Fixture f) {
            return f.getStartDate().toLocalDate().equals(DateTime.now().toLocalDate());
        }

        /**
         * Counts distinct start days. Fixtures at 14:00 and 20:00 today and at 18:00 tomorrow give
         * 2; an empty list gives 0.
         */
        static int days(List<Fixture> fixtures) {
            java.util.Set<org.joda.time.LocalDate> days = new java.util.HashSet<org.joda.time.LocalDate>();
            for (Fixture f : fixtures) {
                days.add(f.getStartDate().toLocalDate());
            }
            return days.size();
        }
    }
}
