/*
 * Exercises the model objects and helpers directly, without the UI. Responses are parsed with
 * Gson, and Instance, Reminder, Fixture and Event are built from MatrixCursor rows. Utils is
 * checked for icon resources, Julian days and day names. Each addRow lists its values in the order
 * of that class's FIELDS or getProjection, so a change to a projection must be mirrored here.
 */
package com.welnolix;

import android.database.MatrixCursor;

import com.google.gson.Gson;
import com.welnolix.object.Event;
import com.welnolix.object.Fixture;
import com.welnolix.object.Instance;
import com.welnolix.object.Reminder;
import com.welnolix.object.WelnolixResponse;
import com.welnolix.util.Utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the model objects and helpers that the jobs rest on.
 */
public class ModelTest extends AppTestCase {

    /**
     * Builds one row in Instance.FIELDS order in which only the description and rrule vary. The
     * cursor is moved to that row because a cursor starts before its first row.
     */
    private static MatrixCursor instanceRow(String description, String rrule) {
        MatrixCursor c = new MatrixCursor(Instance.FIELDS);
        c.addRow(new Object[]{7L, 1000L, 2000L, 9L, "Dentist", "Town", description, 0, rrule, null, null, 1L, 0, 1000L, 2000L});
        c.moveToFirst();
        return c;
    }

    @Test
    public void responseHelpersTreatMissingPartsAsFailureAndEmptyText() {
        Gson gson = new Gson();
        // Only header.response decides the first case. The second response reads Success but also
        // carries an error code, and it must not count as a success.
        assertTrue(WelnolixResponse.isSuccess(gson.fromJson("{\"header\":{\"response\":\"success\"}}", WelnolixResponse.class)));
        WelnolixResponse error = gson.fromJson("{\"header\":{\"response\":\"Success\",\"error_code\":\"1012\",\"error_msg\":\"held\"}}", WelnolixResponse.class);
        assertFalse(WelnolixResponse.isSuccess(error));
        assertEquals("1012", WelnolixResponse.getErrorCode(error));
        assertEquals("held", WelnolixResponse.getErrorMessage(error));
        // A null response, or one without a header, gives false and empty strings instead of
        // throwing.
        assertFalse(WelnolixResponse.isSuccess(null));
        assertEquals("", WelnolixResponse.getErrorCode(new WelnolixResponse()));
        assertEquals("", WelnolixResponse.getErrorMessage(null));
        assertNull(new WelnolixResponse().getWallpapers());
        // A body whose Subscription list is empty gives null wallpapers, the same as a response
        // with no body.
        assertNull(gson.fromJson("{\"body\":{\"Device\":{\"Subscription\":[]}}}", WelnolixResponse.class).getWallpapers());
    }

    @Test
    public void anInstanceReadsItsIconFromTheDescriptionAndKnowsWhetherItRecurs() {
        // The icon number is read from the #wowcal-icon-N.png marker in the description. With no
        // description the icon is -1, and an empty rrule means the instance does not recur.
        Instance withIcon = new Instance(instanceRow("Bring the card\n#wowcal-icon-102.png", "FREQ=WEEKLY"));
        assertEquals(102, withIcon.icon);
        assertTrue(withIcon.isRecurring());
        Instance plain = new Instance(instanceRow(null, ""));
        assertEquals(-1, plain.icon);
        assertFalse(plain.isRecurring());

        Fixture f = new Fixture("Cup", DateTime.now(), "TV");
        // A calendar_icon that cannot be parsed falls back to C.DEFAULT_MATCH_ICON, and the
        // fixture's own field is rewritten to that value.
        f.calendar_icon = "not a number";
        assertEquals(C.DEFAULT_MATCH_ICON, new Instance(f).icon);
        assertEquals(String.valueOf(C.DEFAULT_MATCH_ICON), f.calendar_icon);
        // The plain instance begins at 1000 ms and the fixture begins now; the comparator puts the
        // plain instance first.
        assertTrue(Instance.COMPARATOR.compare(plain, new Instance(f)) < 0);
    }

    @Test
    public void theInstanceUrisCoverWholeDays() {
        // The range URI runs from local midnight of the start day to midnight after the end day. A
        // start at 15:00 and an end at 09:00 two days later therefore span three whole days.
        DateTime day = new DateTime(2026, 3, 3, 15, 0);
        assertEquals(Instance.getUri() + "/" + new DateTime(2026, 3, 3, 0, 0).getMillis() + "/"
                + new DateTime(2026, 3, 6, 0, 0).getMillis(), Instance.getUri(day, day.plusDays(2).withHourOfDay(9)).toString());
        // The single-day URI uses the by-day path with the same Julian day number as both bounds.
        long julian = Utils.getJulianDayNumberForDate(day);
        assertEquals(Instance.getByDayUri() + "/" + julian + "/" + julian, Instance.getUri(day).toString());
    }

    @Test
    public void aReminderMapsMinutesAndMethodsBothWays() {
        // Reminder rows hold event id, minutes and method. 1440 minutes maps to time position 13
        // and method 2 to type position 1. Method 4 maps to type position 0.
        MatrixCursor c = new MatrixCursor(Reminder.getProjection());
        c.addRow(new Object[]{4L, 1440, 2});
        c.addRow(new Object[]{4L, 30, 4});
        c.moveToFirst();
        Reminder email = new Reminder(c);
        assertEquals(13, email.timeIndex);
        assertEquals(1, email.typeIndex);
        c.moveToNext();
        assertEquals(0, new Reminder(c).typeIndex);
        // A reminder of 7 minutes is expected to come back as 10 minutes with a notification type.
        c.addRow(new Object[]{4L, 7, 1});
        c.moveToLast();
        Reminder other = new Reminder(c);
        assertEquals(10, (int) other.getValues().getAsInteger("minutes"));
        assertEquals("[reminder minutes=10 type=notification]", other.toString());

        // A new reminder defaults to 10 minutes and method 1.
        Reminder fresh = new Reminder();
        fresh.eventId = 4;
        assertEquals(10, (int) fresh.getValues().getAsInteger("minutes"));
        assertEquals(1, (int) fresh.getValues().getAsInteger("method"));
        assertEquals("event_id = ?", Reminder.getSelection());
    }

    @Test
    public void aFixtureRowBecomesTheSameDatesAndIsVisibleOnlyForOne() {
        DateTime start = new DateTime(2026, 5, 1, 20, 45, DateTimeZone.getDefault());
        // Columns follow the order Fixture's cursor constructor reads. The first row has
        // is_visible 1 and counts as visible; the second has 2 and does not.
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "uid", "dtstart", "dtend", "summary", "category", "calendar_icon", "is_visible"});
        c.addRow(new Object[]{3, "u3", start.getMillis(), start.plusHours(2).getMillis(), "A very long fixture name", "TV", "400", 1});
        c.addRow(new Object[]{4, "u4", start.getMillis(), start.getMillis(), "B", "TV", "999", 2});
        c.moveToFirst();
        Fixture f = new Fixture(c);
        assertEquals(start.getMillis(), f.getStartDate().getMillis());
        assertEquals(start.plusHours(2).getMillis(), f.getEndDate().getMillis());
        assertTrue(f.isVisible);
        // toString cuts the summary after 15 characters, so the long name ends at "fix".
        assertTrue(f.toString().contains("summ=A very long fix]"));
        // Icon 400 resolves to a drawable, while 999 has none and gives 0.
        assertTrue(f.getResourceId(app) != 0);
        c.moveToNext();
        Fixture other = new Fixture(c);
        assertFalse(other.isVisible);
        assertEquals(0, other.getResourceId(app));
    }

    @Test
    public void anEventKeepsItsIconInTheDescriptionAndItsRepetitionInTheSpinnerOrder() {
        MatrixCursor c = new MatrixCursor(Event.FIELDS);
        // In an Event.FIELDS row, the description carries the icon marker. The constructor splits
        // the marker off into iconNumber, and getStoredDescription joins it back on.
        c.addRow(new Object[]{5L, 1L, "Gym", "Hall", "Shoes\n#wowcal-icon-301.png", 1000L, 2000L, 0, "UTC", 1, 2, "FREQ=MONTHLY;BYMONTHDAY=3"});
        c.moveToFirst();
        Event e = new Event(c);
        assertEquals(301, e.iconNumber);
        assertEquals("Shoes", e.description);
        assertEquals("Shoes\n#wowcal-icon-301.png", e.getStoredDescription());
        // The monthly rule maps to repetition position 3. Position 3 maps back to plain
        // FREQ=MONTHLY, without BYMONTHDAY. Position 0 and a null rule both mean no repetition.
        assertEquals(3, Event.getRRIndex(e.rrule));
        assertEquals(0, Event.getRRIndex(null));
        assertEquals("FREQ=MONTHLY", Event.getRRule(3));
        assertNull(Event.getRRule(0));

        Event copy = new Event(e);
        // A copy is sameAs its source. Adding a reminder or moving the start by one millisecond
        // makes them differ.
        assertTrue(copy.sameAs(e));
        copy.reminders.add(new Reminder());
        assertFalse(copy.sameAs(e));
        Event moved = new Event(e);
        moved.start++;
        assertFalse(moved.sameAs(e));
    }

    @Test
    public void aNewEventStartsAtTheNextHalfHourOfItsDayOrAtItsFixture() {
        DateTime day = new DateTime(2027, 2, 10, 0, 0);
        Event e = new Event();
        // The new start falls on the given day at a half-hour mark, and the end is one hour
        // (3600000 ms) later.
        e.setTimeHalfHour(day);
        DateTime start = new DateTime(e.start);
        assertEquals(day.toLocalDate(), start.toLocalDate());
        assertEquals(0, start.getMinuteOfHour() % 30);
        assertEquals(3600000L, e.end - e.start);

        Fixture f = new Fixture("Derby", day.withHourOfDay(20), "TV");
        f.calendar_icon = "401";
        Event fromFixture = new Event();
        // init from a fixture takes the fixture's title, its icon number parsed from
        // calendar_icon, and its start.
        fromFixture.init(f);
        assertEquals("Derby", fromFixture.title);
        assertEquals(401, fromFixture.iconNumber);
        assertEquals(day.withHourOfDay(20).getMillis(), fromFixture.start);
    }

    @Test
    public void iconNumbersMapToTheirHundredsDrawablesAndJulianDaysMatchTheWallpapers() throws Exception {
        // Icon numbers map to drawables named icon_NNN. Numbers with no such drawable, such as 12,
        // 500 or -1, give 0.
        assertEquals(R.drawable.icon_000, Utils.resourceForIcon(0));
        assertEquals(R.drawable.icon_102, Utils.resourceForIcon(102));
        assertEquals(R.drawable.icon_411, Utils.resourceForIcon(411));
        assertEquals(0, Utils.resourceForIcon(12));
        assertEquals(0, Utils.resourceForIcon(500));
        assertEquals(0, Utils.resourceForIcon(-1));

        assertEquals(wallpaper(1, "1", 0).getJulianDay(), Utils.getJulianDayNumberForDate(DateTime.now()));
        // Julian day numbers count whole days, so any time on the epoch's first day gives 2440588.
        assertEquals(2440588, Utils.getJulianDayNumberForDate(new DateTime(1970, 1, 1, 23, 59)));
        assertTrue(Utils.isSameDay(new DateTime(2026, 1, 1, 0, 0), new DateTime(2026, 1, 1, 23, 59)));
        assertFalse(Utils.isSameDay(new DateTime(2026, 1, 1, 0, 0), new DateTime(2027, 1, 1, 0, 0)));
        // Day names are shortened to two letters.
        assertEquals(2, Utils.twoLetterDayName(app, new DateTime(2026, 12, 16, 0, 0).dayOfWeek()).length());
    }
}
