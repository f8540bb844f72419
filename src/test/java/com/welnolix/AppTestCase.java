/*
 * Base for the Robolectric tests: one backend per class, and per test the application from the
 * manifest with its static state reset. Its polling helpers run the main looper while background
 * threads talk to the backend. A test waits for a condition with waitFor, for the backend's log to
 * stop growing with quiet, or for the first start's requests with startUp.
 */
package com.welnolix;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.welnolix.activity.IconChooser;
import com.welnolix.host.Backend;
import com.welnolix.host.BillingStandIn;
import com.welnolix.host.Host;
import com.welnolix.object.Fixture;
import com.welnolix.object.Wallpaper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Runs the App from the manifest against the host's stand-ins, and waits for its background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Shared by all tests of a class, so its log also holds earlier tests' requests; requests
     * filters them by the current uuid.
     */
    protected static Backend backend;
    protected App app;
    protected BillingStandIn billing;

    @BeforeClass
    public static void host() throws Exception {
        backend = Host.endpoint();
    }

    @Before
    public void install() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        billing = Host.install(app);
        // The sandbox keeps static state from test to test.
        setStatic(App.class, "sFixtures", new ArrayList<Fixture>());
        setStatic(IconChooser.class, "sFavIcons", null);
        setStatic(Database.class, "instance", null);
    }

    /** Lets this test's App finish talking to the backend, so nothing of it reaches the next test. */
    @After
    public void finish() throws Exception {
        quiet();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField looks only at the target's own runtime class, so fields inherited from
        // a superclass are not found.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    protected static void idle() {
        // Runs every task already due on the main looper; work that background threads post later
        // needs another call.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after the condition has failed, so a condition that is
            // true at the deadline still passes.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    protected int requests(String call) {
        int count = 0;
        // A copy is iterated so that entries the backend appends meanwhile do not disturb the
        // loop.
        for (String request : new ArrayList<String>(backend.log)) {
            // Counts the logged requests that contain both the call name and the current uuid, for
            // example set_language for this device only.
            if (request.contains(call) && request.contains(String.valueOf(App.getUuid()))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Lets the first start's requests finish: registration, language, fixtures, the unpaid
     * subscription's clearing and the channels; then waits until the backend hears no more.
     */
    protected void startUp() throws InterruptedException {
        // All three must hold: the get_list and get_events requests were sent, and fixtures are
        // stored.
        waitFor("the start-up", () -> requests("get_list") > 0 && requests("get_events") > 0
                && Database.getInstance(app).getEvents(false).size() > 0);
        quiet();
    }

    /** Runs the main looper until the backend has heard nothing for half a second. */
    protected static void quiet() throws InterruptedException {
        // size starts at -1, so the first pass always records the log's size and starts the
        // half-second clock.
        int size = -1;
        long since = 0;
        while (true) {
            idle();
            if (backend.log.size() != size) {
                size = backend.log.size();
                since = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - since > 500) {
                return;
            }
            Thread.sleep(20);
        }
    }

    protected List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        // Every broadcast the shadowed application has recorded, in order, filtered to one action.
        for (Intent intent : Shadows.shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** A wallpaper as the backend sends it, published the given number of days ago. */
    protected static Wallpaper wallpaper(int id, String channel, int daysAgo) throws Exception {
        // LocalDate.toString gives the yyyy-MM-dd form used for publishdate here.
        String date = org.joda.time.LocalDate.now().minusDays(daysAgo).toString();
        String base = Backend.get().url() + "/images/" + id;
        // Built through Gson from JSON, so the fields are filled by the same names the backend
        // uses. The image URLs point at the backend's /images path, so id 101 gives
        // /images/101-portrait.jpg.
        return new Gson().fromJson("{\"id\":" + id + ",\"link_type_id\":1,\"extension_id\":\"" + channel
                + "\",\"title\":\"t\",\"description\":\"d\",\"colorcode\":\"#FF00A398\",\"url\":\"u\",\"linktitle\":\"l\","
                + "\"modified\":\"m\",\"publishdate\":\"" + date + "\",\"full_portrait\":\"" + base + "-portrait.jpg\","
                + "\"full_landscape\":\"" + base + "-landscape.jpg\",\"thumbnail\":\"" + base + "-thumbnail.jpg\"}", Wallpaper.class);
    }

    /** Stores these channels, as the backend's channel list does. */
    protected void channels(String... ids) {
        List<com.welnolix.object.WelnolixResponse.Extension> list = new ArrayList<com.welnolix.object.WelnolixResponse.Extension>();
        for (String id : ids) {
            com.welnolix.object.WelnolixResponse.Extension e = new com.welnolix.object.WelnolixResponse.Extension();
            e.id = id;
            // title, description and suggested all equal the id.
            e.title = e.description = e.suggested = id;
            list.add(e);
        }
        Database.getInstance(app).replaceExtensions(list);
    }

    protected static List<Wallpaper> list(Wallpaper... wallpapers) {
        // A resizable copy, unlike the fixed-size list that Arrays.asList returns.
        return new ArrayList<Wallpaper>(Arrays.asList(wallpapers));
    }
}
