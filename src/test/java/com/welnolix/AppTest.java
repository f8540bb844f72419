/*
 * Exercises App's start-up and background jobs: registration and language, fixture loading and
 * clearing of subscriptions. It also covers channel and wallpaper fetching with downloads, cache
 * cleanup, wallpaper rotation, purchase signature checks and lists stored in preferences. Most
 * tests first call startUp so the first start's requests are over. Each then triggers one job and
 * waits on the backend's request log, the database or the recorded broadcasts.
 */
package com.welnolix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Base64;

import com.welnolix.object.Fixture;
import com.welnolix.object.WelnolixResponse;
import com.welnolix.object.WelnolixSubscription;
import com.welnolix.object.Wallpaper;
import com.welnolix.service.WelnolixService;

import org.joda.time.DateTime;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The App's start-up and background jobs against the backend and billing stand-ins.
 */
public class AppTest extends AppTestCase {

    /**
     * The private preferences file where App keeps the uuid and the recent icon list.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("welnolix_prefs", Context.MODE_PRIVATE);
    }

    private Database db() {
        return Database.getInstance(app);
    }

    /** Subscribes the device to a channel, as the channel screen does, and waits for it. */
    private void subscribe(String channel) throws Exception {
        // The flag is set on success and on failure alike, so the wait ends either way. Only later
        // checks show whether subscribing worked.
        final AtomicBoolean done = new AtomicBoolean();
        app.getWelnolixService().addSubscriptions(new WelnolixSubscription(channel), App.getUuid(), "welnolix",
                new Callback<WelnolixResponse>() {
                    public void success(WelnolixResponse r, Response response) {
                        done.set(true);
                    }

                    public void failure(RetrofitError e) {
                        done.set(true);
                    }
                });
        waitFor("the subscription", done::get);
    }

    private void runOffMainThread(String method) throws Exception {
        // getDeclaredMethod reaches App's private no-argument methods, and setAccessible lifts the
        // access check.
        final Method m = App.class.getDeclaredMethod(method);
        m.setAccessible(true);
        Thread t = new Thread(() -> {
            try {
                m.invoke(app);
            } catch (Exception e) {
                // An exception ends only the worker thread, so the test fails through its
                // assertions, not here.
                throw new RuntimeException(e);
            }
        });
        t.start();
        // AQuery hands each download's result over the main looper.
        long deadline = System.currentTimeMillis() + 10000;
        // Runs the main looper in 20 ms slices while the worker is alive. After ten seconds the
        // method returns even if the worker is still running.
        while (t.isAlive() && System.currentTimeMillis() < deadline) {
            idle();
            t.join(20);
        }
    }

    @Test
    public void firstStartRegistersAndPostsTheLanguageAndLaterStartsOnlyPostTheLanguage() throws Exception {
        startUp();
        String uuid = App.getUuid();
        // The first start generates a uuid, stores it and posts the language exactly once.
        assertEquals(uuid, prefs().getString("uuid", null));
        assertEquals(Locale.getDefault().getLanguage(), backend.language(uuid));
        assertEquals(1, requests("set_language"));

        // A second start keeps the stored uuid and only posts the language again.
        app.doStartup();
        waitFor("the second language post", () -> requests("set_language") == 2);
        assertEquals(uuid, App.getUuid());
    }

    @Test
    public void aFailedRegistrationKeepsNoUuid() throws Exception {
        startUp();
        // Port 0 picks any free port. The thread accepts one connection and closes it at once, so
        // the request reaches the socket and then fails.
        final ServerSocket refusing = new ServerSocket(0);
        final AtomicBoolean asked = new AtomicBoolean();
        new Thread(() -> {
            try (Socket s = refusing.accept()) {
                asked.set(true);
            } catch (Exception ignored) {
            }
        }).start();
        set(app, "welnolixService", new RestAdapter.Builder().setEndpoint("http://127.0.0.1:" + refusing.getLocalPort())
                .build().create(WelnolixService.class));
        // With the uuid gone, doStartup registers again, now against that socket.
        prefs().edit().remove("uuid").commit();

        app.doStartup();
        waitFor("the registration attempt", asked::get);
        // Lets the failure callback arrive on the main looper before the check.
        Thread.sleep(300);
        idle();
        assertNull(prefs().getString("uuid", null));
        refusing.close();
    }

    @Test
    public void fixturesAreLoadedAndAReloadKeepsTheirVisibility() throws Exception {
        startUp();
        List<Fixture> fixtures = db().getEvents(false);
        // The backend serves three fixtures, and the first is Home match.
        assertEquals(3, fixtures.size());
        assertEquals("Home match", fixtures.get(0).summary);
        // Marks the second fixture visible so the test can see that a reload keeps the flag.
        db().setEventVisible(fixtures.get(1).id, true);

        final List<Fixture> before = App.getMatches(DateTime.now().minusYears(1), DateTime.now().plusYears(1));
        app.loadEvents();
        // The wait ends once App's in-memory list differs from the snapshot, which shows the
        // reload has replaced it.
        waitFor("the reload", () -> !App.getMatches(DateTime.now().minusYears(1), DateTime.now().plusYears(1)).equals(before));
        List<Fixture> visible = db().getEvents(true);
        assertEquals(1, visible.size());
        assertEquals(fixtures.get(1).id, visible.get(0).id);
    }

    @Test
    public void getMatchesAnswersEveryFixtureThatStartsInTheWindow() throws Exception {
        startUp();
        List<Fixture> all = db().getEvents(false);
        DateTime first = all.get(0).getStartDate();
        DateTime last = all.get(2).getStartDate();
        // The window includes both ends: first to last gives all three, last to last gives only
        // the fixture starting at last, and the days after it give none.
        assertEquals(3, App.getMatches(first, last).size());
        List<Fixture> lastDay = App.getMatches(last, last);
        assertEquals(1, lastDay.size());
        assertEquals(all.get(2).id, lastDay.get(0).id);
        assertEquals(0, App.getMatches(last.plusDays(1), last.plusDays(3)).size());
    }

    @Test
    public void unpaidSubscriptionsAreRemovedOnTheBackendAndTheProductDetailsAreRead() throws Exception {
        startUp();
        // With no purchase data, start-up asks the backend once to remove all subscriptions.
        assertEquals(1, requests("remove_all"));
        assertTrue(backend.subscriptions(App.getUuid()).isEmpty());
        assertNull(app.getInAppPurchaseData());
        // Product details arrive from billing asynchronously, which is why the test waits.
        waitFor("the product details", () -> app.getInAppSubscription() != null);
        assertEquals("All channels", app.getInAppSubscription().getTitle());
        assertEquals(C.SUBSCRIPTION_ID, app.getInAppSubscription().getProductId());
    }

    @Test
    public void channelsAndWallpapersAreFetchedStoredAndDownloadedAndOldCacheFoldersCleared() throws Exception {
        startUp();
        // Start-up stores the two channels the backend lists.
        assertEquals(2, db().getExtensionCount());
        subscribe("1");
        // A cache folder named after an old day, which the fetch should remove.
        File old = new File(app.getCacheDir(), "fc-100");
        assertTrue(old.mkdirs());

        // Counts the earlier broadcasts so the wait is for a new one.
        int loaded = broadcasts("WALLPAPERS_LOADED").size();
        // true forces the fetch past the throttle tested below.
        app.getSubscriptions(true);
        waitFor("the wallpapers", () -> broadcasts("WALLPAPERS_LOADED").size() > loaded);
        // Lets the download requests finish before the database and the files are read.
        quiet();

        List<Wallpaper> wallpapers = db().getMostRecentWallpapers();
        assertEquals(1, wallpapers.size());
        assertEquals(101, wallpapers.get(0).getId());
        assertTrue(wallpapers.get(0).getCachedWallpaper(app, Configuration.ORIENTATION_PORTRAIT).exists());
        assertTrue(wallpapers.get(0).getCachedWallpaper(app, Configuration.ORIENTATION_LANDSCAPE).exists());
        assertFalse(old.exists());
        assertTrue(broadcasts("EXTENSIONS_LOADED").size() > 0);
    }

    @Test
    public void subscriptionsAreThrottledForHalfAnHourUnlessForced() throws Exception {
        startUp();
        // Start-up has already fetched subscriptions, so an unforced call right after it is
        // throttled and sends nothing.
        int asked = requests("get_subscriptions");
        app.getSubscriptions(false);
        quiet();
        assertEquals(asked, requests("get_subscriptions"));
        app.getSubscriptions(true);
        // The forced call sends exactly one more request.
        waitFor("the forced update", () -> requests("get_subscriptions") == asked + 1);
    }

    @Test
    public void withOneChannelTheHistoryIsFetchedDownloadedAndAnnounced() throws Exception {
        startUp();
        subscribe("1");
        // Stores channel 1 locally so the history is fetched for one channel.
        channels("1");

        app.getHistory();
        // Two historic wallpapers, ids 102 and 103, are announced with one broadcast each.
        waitFor("the history", () -> broadcasts("HISTORIC_WALLPAPER_LOADED").size() == 2);
        // Today's wallpaper may be stored too when the start-up's subscriptions answer came first.
        int history = 0;
        for (Wallpaper wp : db().getAllWallpapers()) {
            if (wp.getId() == 102 || wp.getId() == 103) {
                history++;
                assertTrue(wp.getCachedWallpaper(app, Configuration.ORIENTATION_PORTRAIT).exists());
            }
        }
        assertEquals(2, history);
        // The flag lives in the default preferences, not in welnolix_prefs.
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("history_updated", false));
    }

    @Test
    public void cachedWallpapersWithoutTheirFilesAreDownloadedAgain() throws Exception {
        // A wallpaper row with no downloaded files, as the next assertion confirms.
        db().updateWallpapers(list(wallpaper(101, "1", 0)));
        Wallpaper wp = db().getMostRecentWallpapers().get(0);
        assertFalse(wp.getCachedWallpaper(app, Configuration.ORIENTATION_PORTRAIT).exists());

        // The check runs off the main thread and downloads both orientations for rows whose files
        // are missing.
        runOffMainThread("checkCachedWallpaperEntries");
        assertTrue(wp.getCachedWallpaper(app, Configuration.ORIENTATION_PORTRAIT).exists());
        assertTrue(wp.getCachedWallpaper(app, Configuration.ORIENTATION_LANDSCAPE).exists());
        assertTrue(broadcasts("WALLPAPERS_LOADED").size() > 0);
    }

    @Test
    public void onlyCacheFoldersOfDaysBeforeTheNewestStoredDayAreCleared() throws Exception {
        db().updateWallpapers(list(wallpaper(101, "1", 0)));
        // The newest stored day, here the day of the wallpaper published today; cache folders are
        // named fc- plus such a day.
        long newest = db().getMaxJulian();
        File older = new File(app.getCacheDir(), "fc-" + (newest - 1));
        File current = new File(app.getCacheDir(), "fc-" + newest);
        File plainFile = new File(app.getCacheDir(), "fc-5");
        assertTrue(older.mkdirs());
        // Its result is not asserted, so the test holds whether or not the folder already exists.
        current.mkdirs();
        assertTrue(new File(older, "a.jpg").createNewFile());
        assertTrue(plainFile.createNewFile());

        // Only folders of earlier days are removed, their content included. The current day's
        // folder and a plain file with the same prefix stay.
        app.clearOldCacheEntries();
        assertFalse(older.exists());
        assertTrue(current.exists());
        assertTrue(plainFile.exists());
    }

    @Test
    public void theWallpaperRotationWrapsAroundAndIsThrottled() throws Exception {
        channels("1", "2");
        db().updateWallpapers(list(wallpaper(101, "1", 0), wallpaper(201, "2", 0)));
        // With two wallpapers, index 1 is the last one, and a rotate time of 0 makes rotation due
        // now.
        app.setWallpaperIndex(1);
        app.setNextWallpaperRotateTime(0);

        long next = app.nextWallpaper();
        // The next rotation is set about one interval ahead, within a tolerance of one minute.
        assertTrue(next > System.currentTimeMillis() + C.Const.WALLPAPER_ROTATION_INTERVAL - 60000);
        waitFor("the rotation", () -> app.getWallpaperIndex() == 0 && broadcasts("WALLPAPERS_LOADED").size() > 0);
        // Called again before that time, it returns the same time and leaves the index at 0, which
        // wrapped around from 1.
        assertEquals(next, app.nextWallpaper());
        assertEquals(0, app.getWallpaperIndex());
    }

    @Test
    public void verifyAcceptsOnlyTheDataTheKeySigned() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update("{\"productId\":\"a\"}".getBytes());
        // DEFAULT encoding inserts line breaks, and verify accepts the key and the signature in
        // that form.
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);

        assertTrue(App.verify(key, "{\"productId\":\"a\"}", signature));
        // The same signature over different data is rejected.
        assertFalse(App.verify(key, "{\"productId\":\"b\"}", signature));
    }

    @Test
    public void theRecentIconsAreStoredSpaceSeparated() throws Exception {
        App.storeToPrefs("recent_icons", new java.util.ArrayList<Integer>(java.util.Arrays.asList(3, 17, 5)));
        // The numbers are joined by single spaces and read back in order.
        assertEquals("3 17 5", prefs().getString("recent_icons", null));
        assertEquals(java.util.Arrays.asList(3, 17, 5), App.loadIntegersFromPrefs("recent_icons"));
        prefs().edit().putString("recent_icons", "").commit();
        // An empty stored string loads as null, not as an empty list.
        assertNull(App.loadIntegersFromPrefs("recent_icons"));
        assertNotNull(app.getOttoBus());
    }
}
