/*
 * Tests the nl.privavan helpers: the tweet search service run end to end, relative time text, the
 * list scroll listener, the parsing and pixel helpers, the progress bar animator and the header
 * cursor adapter. The search tests route HTTP through a proxy set in system properties and always
 * clear it in a finally block, since those properties apply to the whole JVM and would reach later
 * tests. The service's progress is read back from the broadcast intents Robolectric records,
 * filtered by query.
 */
package nl.privavan;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;
import com.welnolix.activity.ContactActivity;
import com.welnolix.host.Backend;

import nl.privavan.twitter.SearchService;
import nl.privavan.twitter.Tweet;
import nl.privavan.view.ProgressBarAnimator;
import nl.privavan.widget.HeaderCursorAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The nl.privavan library's calls.
 */
public class LibraryTest extends com.welnolix.AppTestCase {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Keeps the actions of recorded broadcasts whose query extra equals the given query, in the
     * order they were sent, so each test sees only its own search.
     */
    private List<String> searchBroadcasts(String query) {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (query.equals(intent.getStringExtra(SearchService.SEARCH_QUERY))) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }

    /**
     * handleIntent runs the service's work on the calling thread, so every broadcast is already
     * recorded when this returns. A null query leaves the extra out entirely.
     */
    private static void search(String query) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchService.class);
        if (query != null) {
            intent.putExtra(SearchService.SEARCH_QUERY, query);
        }
        Robolectric.buildIntentService(SearchService.class, intent).create().handleIntent();
    }

    private static void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void searchServiceLoadsCachesAndAnnouncesTheTweets() throws Exception {
        // proxyTweets comes before the search, and the proxy properties are cleared even if the
        // search throws.
        Backend.get().proxyTweets();
        try {
            search("club");
        } finally {
            clearProxy();
        }
        // Exactly one start and one stop broadcast; the loaded tweets can then be read back under
        // the same query, newest first.
        assertEquals(Arrays.asList(SearchService.START_LOADING_TWEETS, SearchService.STOP_LOADING_TWEETS), searchBroadcasts("club"));
        List<Tweet> tweets = SearchService.getTweets("club");
        assertEquals(2, tweets.size());
        assertEquals("Team news at one o'clock", tweets.get(0).text);
        assertEquals("club", tweets.get(0).author);
        assertTrue(tweets.get(0).date.after(tweets.get(1).date));
    }

    @Test
    public void searchServiceRefusesNoQueryAndReportsAnUnreadableAnswer() throws Exception {
        try {
            // A missing query fails with IllegalArgumentException.
            search(null);
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(searchBroadcasts("x").isEmpty());
        }
        // Port 0 lets the system pick a free port. The server answers 200 with an HTML body, so
        // the request succeeds but the answer cannot be parsed.
        HttpServer garbled = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        garbled.createContext("/", exchange -> {
            byte[] body = "<html>not json</html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        garbled.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(garbled.getAddress().getPort()));
        try {
            search("garbled");
        } finally {
            clearProxy();
            // stop(0) shuts the server down without waiting for open exchanges.
            garbled.stop(0);
        }
        // An unreadable answer sends start then unable-to-load, and nothing is stored for the
        // query.
        assertEquals(Arrays.asList(SearchService.START_LOADING_TWEETS, SearchService.UNABLE_TO_LOAD_TWEETS), searchBroadcasts("garbled"));
        assertEquals(null, SearchService.getTweets("garbled"));
    }

    @Test
    public void relativeTimeSaysHowLongAgo() {
        long now = System.currentTimeMillis();
        // Counts round down to whole units: 90 minutes gives "1 hour ago" and 25 hours gives "1
        // day ago".
        assertEquals("20 seconds ago", DateTime.getRelativeTextualTime(context, now - 20 * 1000));
        assertEquals("5 minutes ago", DateTime.getRelativeTextualTime(context, now - 5 * 60 * 1000 - 10000));
        assertEquals("1 hour ago", DateTime.getRelativeTextualTime(context, now - 90 * 60 * 1000));
        assertEquals("3 hours ago", DateTime.getRelativeTextualTime(context, now - 3 * 3600 * 1000 - 1000));
        assertEquals("1 day ago", DateTime.getRelativeTextualTime(context, now - 25 * 3600 * 1000));
        assertEquals("2 days ago", DateTime.getRelativeTextualTime(context, now - 48 * 3600 * 1000 - 1000));
        // A time one minute in the future still reads "1 second ago".
        assertEquals("1 second ago", DateTime.getRelativeTextualTime(context, System.currentTimeMillis() + 60000));
    }

    @Test
    public void theScrollListenerReportsTheOffsetAndTheEnd() {
        ListView list = new ListView(context);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < 50; i++) {
            rows.add("row " + i);
        }
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, rows));
        // Measuring and laying the list out at 480 by 800 creates real rows with heights; without
        // it getChildAt(0) below would be null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        final List<Integer> offsets = new ArrayList<Integer>();
        final int[] ends = {0};
        ListViewScrollListener listener = new ListViewScrollListener(new ListViewScrollListener.OnScrollAmountListener() {
            public void onScrollY(int y) {
                offsets.add(y);
            }

            public void onScrollEnd() {
                ends[0]++;
            }
        });
        int height = list.getChildAt(0).getHeight();
        // Arguments are first visible row, visible count and total. First row 0 reports offset 0,
        // and first row 1 reports minus one row height.
        listener.onScroll(list, 0, 5, 50);
        listener.onScroll(list, 1, 5, 50);
        assertEquals(Arrays.asList(0, -height), offsets);
        assertEquals(0, ends[0]);
        // First row 45 plus 5 visible reaches the total of 50, so the end is reported once.
        listener.onScroll(list, 45, 5, 50);
        assertEquals(1, ends[0]);
    }

    @Test
    public void utilsParseWithDefaultsFindIntentsAndConvertDp() {
        // Text that will not parse gives the default passed in, or 0 when none is given; getLng
        // also handles values beyond the int range.
        assertEquals(12, Utils.getInt("12", 7));
        assertEquals(7, Utils.getInt("twelve", 7));
        assertEquals(0, Utils.getInt(null));
        assertEquals(5000000000L, Utils.getLng("5000000000"));
        assertEquals(3L, Utils.getLng("x", 3));
        assertEquals(1.5, Utils.getDouble("1.5"), 0);
        assertEquals(2.5, Utils.getDouble("", 2.5), 0);
        assertEquals(0f, Utils.getFloat("f"), 0);
        assertTrue(Utils.isIntentAvailable(context, new Intent(context, ContactActivity.class)));
        assertFalse(Utils.isIntentAvailable(context, "nl.privavan.NO_SUCH_ACTION"));
        float density = context.getResources().getDisplayMetrics().density;
        // dp converts to pixels by adding 0.5 and truncating; at density 1.5, 10 dp gives 15.5,
        // which truncates to 15.
        assertEquals((int) (10 * density + 0.5f), Utils.getPixels(context, 10));
    }

    @Test
    public void theProgressBarAnimatesUpAndDownToItsTarget() throws Exception {
        ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        ProgressBarAnimator.animateProgressBarUp(bar, 5, 1);
        waitForProgress(bar, 5);
        ProgressBarAnimator.animateProgressBarDown(bar, 97, 1);
        waitForProgress(bar, 97);
        try {
            // A null bar fails with IllegalStateException.
            ProgressBarAnimator.animateProgressBarUp(null, 5);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    /**
     * Runs the main looper's pending tasks and sleeps 10 ms between checks for up to five seconds.
     * The assertion then fails with the actual progress if the target was never reached.
     */
    private static void waitForProgress(ProgressBar bar, int progress) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (bar.getProgress() != progress && System.currentTimeMillis() < deadline) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(progress, bar.getProgress());
    }

    @Test
    public void theHeaderAdapterMarksTheRowsWhereTheHeaderFieldsChange() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "month"});
        String[] months = {"May", "May", "June", "June", "June", "July"};
        for (int i = 0; i < months.length; i++) {
            cursor.addRow(new Object[]{i, months[i]});
        }
        HeaderCursorAdapter adapter = new HeaderCursorAdapter(context, cursor, 0) {
            public View newView(Context c, Cursor cur, ViewGroup parent) {
                return null;
            }

            public void bindView(View view, Context c, Cursor cur) {
            }
        };
        adapter.setHeaderField(new String[]{"month"}, new Comparator<String[]>() {
            public int compare(String[] a, String[] b) {
                // The first row has no previous value (a is null) and gets 1, so it always gets a
                // header.
                return a == null ? 1 : a[0].compareTo(b[0]);
            }
        }, new HeaderCursorAdapter.ToStringer() {
            public String toString(Cursor c) {
                return c.getString(1);
            }
        });
        String[] shown = new String[months.length];
        for (int i = 0; i < months.length; i++) {
            shown[i] = adapter.getHeader(i);
        }
        // A header appears only on rows whose month differs from the row before.
        assertEquals(Arrays.asList("May", null, "June", null, null, "July"), Arrays.asList(shown));

        MatrixCursor other = new MatrixCursor(new String[]{"_id", "month"});
        other.addRow(new Object[]{0, "May"});
        other.addRow(new Object[]{1, "June"});
        // changeCursor recomputes the headers for the new rows: row 1, June after May, gets one,
        // and row 2 is past the end and gives null.
        adapter.changeCursor(other);
        assertEquals("June", adapter.getHeader(1));
        assertNull(adapter.getHeader(2));
    }
}
