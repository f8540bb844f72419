/*
 * Checks the Database singleton by writing fixtures and wallpapers through its update methods and
 * reading them back through its queries. Each test shares the app from AppTestCase and uses the
 * inherited channels, list and wallpaper helpers. db() looks up the singleton on every call, so
 * each step goes through the same instance and sees what earlier steps stored.
 */
package com.welnolix;

import com.welnolix.object.Fixture;
import com.welnolix.object.Wallpaper;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the app's own database.
 */
public class DatabaseTest extends AppTestCase {

    private Database db() {
        return Database.getInstance(app);
    }

    /**
     * Builds a fixture hoursAhead hours from now with milliseconds zeroed, so the start is a whole
     * second. The uid is derived from the id, so each id gets its own uid.
     */
    private static Fixture fixture(int id, int hoursAhead) {
        Fixture f = new Fixture("match " + id, DateTime.now().plusHours(hoursAhead).withMillisOfSecond(0), "TV");
        f.id = id;
        f.uid = "u" + id;
        f.calendar_icon = "400";
        return f;
    }


    /**
     * Maps wallpapers to their ids in list order. A null list gives an empty list, so assertions
     * can compare with Arrays.asList even when a query returns null.
     */
    private List<Integer> ids(List<Wallpaper> wallpapers) {
        List<Integer> ids = new ArrayList<Integer>();
        if (wallpapers != null) {
            for (Wallpaper wp : wallpapers) {
                ids.add(wp.getId());
            }
        }
        return ids;
    }

    @Test
    public void anEventsUpdateKeepsVisibilityAndDropsTheEventsNoLongerSent() throws Exception {
        // Fixture 2 starts 1 hour ahead and fixture 1 starts 5 hours ahead, so the first row of
        // getEvents(false) is expected to be 2.
        db().updateEvents(Arrays.asList(fixture(1, 5), fixture(2, 1)));
        db().setEventVisible(1, true);
        assertEquals(2, db().getEvents(false).get(0).id);
        // Pauses between the two updates so they do not run within the same millisecond.
        Thread.sleep(5);

        // The second update sends 1 again, leaves out 2 and adds 3. The test expects 2 to be gone
        // and 1 to stay visible. getEvents(true) and getScheduledEvents must count only that
        // visible fixture.
        db().updateEvents(Arrays.asList(fixture(1, 5), fixture(3, 9)));
        List<Fixture> all = db().getEvents(false);
        assertEquals(2, all.size());
        assertEquals(1, all.get(0).id);
        assertEquals(3, all.get(1).id);
        assertTrue(all.get(0).isVisible);
        assertEquals(1, db().getEvents(true).size());
        assertEquals(1, db().getScheduledEvents().getCount());
    }

    @Test
    public void aFixtureStartingAtMidnightBelongsToThatDayOnly() {
        // A start exactly at local midnight two days ahead is the boundary case. It must count for
        // that day and not for the day before.
        DateTime day = DateTime.now().plusDays(2).withTimeAtStartOfDay();
        Fixture midnight = new Fixture("match 4", day, "TV");
        midnight.id = 4;
        midnight.uid = "u4";
        midnight.calendar_icon = "400";
        db().updateEvents(Arrays.asList(midnight));
        assertEquals(1, db().getEvents(day).size());
        assertEquals(1, db().getEventCount(day));
        assertEquals(0, db().getEventCount(day.minusDays(1)));
    }

    @Test
    public void withSeveralChannelsOnlyTheNewestDayUpToTodayIsCurrentAndKept() throws Exception {
        channels("1", "2");
        // Ids 1 and 2 have offset 0 on two different channels, and ids 3, 4 and 5 are on channel 1
        // at other offsets. Only 1 and 2 are expected as current, and the purge is expected to
        // keep 1, 2 and 5.
        db().updateWallpapers(list(wallpaper(1, "1", 0), wallpaper(2, "2", 0), wallpaper(3, "1", 1),
                wallpaper(4, "1", 3), wallpaper(5, "1", -1)));
        assertEquals(Arrays.asList(1, 2), ids(db().getMostRecentWallpapers()));
        assertEquals(2, db().getWallpaperCount());

        db().purgeOldWallpapers();
        assertEquals(Arrays.asList(1, 2, 5), ids(db().getAllWallpapers()));
    }

    @Test
    public void withOneChannelTheHistoryIsCurrentAndKeptForMaxHistoryDays() throws Exception {
        channels("1");
        // With a single channel, every offset up to 8 is expected to be current and kept. The
        // wallpaper at offset 10 is expected to be purged.
        db().updateWallpapers(list(wallpaper(1, "1", 0), wallpaper(2, "1", 3), wallpaper(3, "1", 8),
                wallpaper(4, "1", 10)));
        assertEquals(Arrays.asList(1, 2, 3, 4), ids(db().getMostRecentWallpapers()));

        db().purgeOldWallpapers();
        assertEquals(Arrays.asList(1, 2, 3), ids(db().getAllWallpapers()));
        // getMaxJulian is expected to equal the Julian day of the offset-8 wallpaper, the largest
        // offset that survived the purge.
        assertEquals(wallpaper(3, "1", 8).getJulianDay(), db().getMaxJulian());
    }

    @Test
    public void anEmptyTableHasNoCurrentWallpapersAndNoHistoryOffsetBeforeNow() throws Exception {
        long before = System.currentTimeMillis();
        assertNull(db().getMostRecentWallpapers());
        assertNull(db().getWallpaper());
        // With no wallpapers stored, the history offset is expected to be no earlier than the
        // moment taken just before the call.
        assertTrue(db().getHistoryOffset() >= before);

        db().updateWallpapers(list(wallpaper(1, "1", 2), wallpaper(2, "1", 0)));
        // Once wallpapers at offsets 2 and 0 exist, the offset becomes the start of the local day
        // three days back.
        assertEquals(LocalDate.now().minusDays(3).toDateTimeAtStartOfDay().getMillis(), db().getHistoryOffset());
    }

    @Test
    public void disablingAChannelDropsItsWallpapers() throws Exception {
        channels("1", "2");
        db().updateWallpapers(list(wallpaper(1, "1", 0), wallpaper(2, "2", 0)));
        // Channel 2 is added and channel 1 is removed. Only channel 2's wallpaper should remain.
        // The extensions cursor lists channel 1 first with is_added 0, then channel 2 with 1.
        db().toggleExtension("2", true);
        db().toggleExtension("1", false);
        assertEquals(Arrays.asList(2), ids(db().getAllWallpapers()));
        android.database.Cursor c = db().getExtensions();
        c.moveToFirst();
        assertEquals(0, c.getInt(c.getColumnIndex("is_added")));
        c.moveToNext();
        assertEquals(1, c.getInt(c.getColumnIndex("is_added")));
        c.close();
    }
}
