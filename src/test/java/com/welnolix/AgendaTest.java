/*
 * Drives the day and month agenda screens under Robolectric. The data are events inserted through
 * the calendar provider and fixtures written with Database.updateEvents. Each test builds its
 * data, starts the activity and lets the main looper deliver background results. It then inspects
 * the adapters and the intents the screens start.
 */
package com.welnolix;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnolix.activity.AddEventActivity;
import com.welnolix.activity.AgendaDayActivity;
import com.welnolix.activity.AgendaMonthActivity;
import com.welnolix.adapter.AgendaMonthViewAdapter;
import com.welnolix.adapter.EventsAdapter;
import com.welnolix.fragment.EditRecurringEventDialog;
import com.welnolix.object.Fixture;
import com.welnolix.object.Instance;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The day and month agendas over the phone's calendar and the fixtures.
 */
public class AgendaTest extends AppTestCase {

    /**
     * Inserts an event into calendar 1 that lasts one hour from start. A null rrule gives a single
     * event, and a rule such as FREQ=WEEKLY a recurring one. The new id is read from the last path
     * segment of the Uri the resolver returns.
     */
    private long insertEvent(String title, DateTime start, String rrule) {
        ContentValues event = new ContentValues();
        event.put("calendar_id", 1);
        event.put("title", title);
        event.put("dtstart", start.getMillis());
        event.put("dtend", start.plusHours(1).getMillis());
        event.put("rrule", rrule);
        return Long.parseLong(app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event).getLastPathSegment());
    }

    /**
     * The id is always 1 and the uid always u1, so a second call describes the same stored
     * fixture.
     */
    private static Fixture fixture(DateTime start) {
        Fixture f = new Fixture("Home match", start, "TV One");
        f.id = 1;
        f.uid = "u1";
        f.calendar_icon = "400";
        return f;
    }

    /**
     * An Instance wraps either a fixture or a calendar event; fixtures show their summary, events
     * their title.
     */
    private static String titleAt(EventsAdapter adapter, int position) {
        Instance i = adapter.getItem(position);
        return i.fixture != null ? i.fixture.summary : i.title;
    }

    @Test
    public void theDayAgendaShowsTheDaysEventsAndFixturesAndOpensThemInTheEditor() throws Exception {
        // Waits for the start-up's backend requests and stored fixtures before this test adds its
        // own data.
        startUp();
        DateTime today = DateTime.now().withTimeAtStartOfDay();
        long dentist = insertEvent("Dentist", today.withHourOfDay(12), null);
        long gym = insertEvent("Gym", today.withHourOfDay(18), "FREQ=WEEKLY");
        insertEvent("Tomorrow's", today.plusDays(1).withHourOfDay(9), null);
        Database.getInstance(app).updateEvents(Arrays.asList(fixture(today.withHourOfDay(15))));

        AgendaDayActivity day = Robolectric.buildActivity(AgendaDayActivity.class).setup().get();
        idle();
        ListView events = (ListView) day.findViewById(R.id.eventlist);
        EventsAdapter adapter = (EventsAdapter) events.getAdapter();
        // Only today's three entries are listed, ordered by start: Dentist at 12:00, the fixture
        // at 15:00 and Gym at 18:00. Tomorrow's 9:00 event is left out.
        assertEquals(3, adapter.getCount());
        assertEquals(Arrays.asList("Dentist", "Home match", "Gym"),
                Arrays.asList(titleAt(adapter, 0), titleAt(adapter, 1), titleAt(adapter, 2)));

        ShadowActivity shadow = Shadows.shadowOf(day);
        // The id argument carries the event id. A single event opens the editor directly, for a
        // result.
        events.performItemClick(null, 0, dentist);
        Intent edit = shadow.getNextStartedActivityForResult().intent;
        assertEquals(AddEventActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(dentist, edit.getLongExtra("event_id", -1));
        assertFalse(edit.getBooleanExtra("is_recurring", true));

        // A recurring event first asks, through the dialog tagged recurring, which occurrences to
        // edit.
        events.performItemClick(null, 2, gym);
        idle();
        EditRecurringEventDialog dialog = (EditRecurringEventDialog) day.getSupportFragmentManager().findFragmentByTag("recurring");
        // Choosing the first option opens the editor flagged as recurring, with begin at today's
        // 18:00 occurrence.
        dialog.onClick(dialog.getDialog(), 0);
        Intent one = shadow.getNextStartedActivityForResult().intent;
        assertTrue(one.getBooleanExtra("is_recurring", false));
        assertEquals(today.withHourOfDay(18).getMillis(), one.getLongExtra("begin", 0));

        day.findViewById(R.id.addeventbutton).performClick();
        Intent add = shadow.getNextStartedActivityForResult().intent;
        // The add button passes the shown day as DATE, here today at midnight.
        assertEquals(today, add.getSerializableExtra("DATE"));

        insertEvent("Lunch", today.withHourOfDay(13), null);
        // A later change to the calendar reaches the open adapter without any call from the test.
        waitFor("the calendar change", () -> adapter.getCount() == 4);
    }

    @Test
    public void aRowReusedForAFixtureKeepsItsAlarmWhenTheFormerEventsCountArrives() throws Exception {
        DateTime today = DateTime.now().withTimeAtStartOfDay();
        insertEvent("Dentist", today.withHourOfDay(12), null);
        Database.getInstance(app).updateEvents(Arrays.asList(fixture(today.withHourOfDay(15))));
        AgendaDayActivity day = Robolectric.buildActivity(AgendaDayActivity.class).setup().get();
        idle();
        ListView events = (ListView) day.findViewById(R.id.eventlist);
        EventsAdapter adapter = (EventsAdapter) events.getAdapter();
        // The row built for position 0, the Dentist event, is rebound to position 1, the fixture,
        // the way a ListView recycles a row.
        View row = adapter.getView(0, null, events);
        adapter.getView(1, row, events);
        // The pause and the idle let whatever the first binding started deliver its result before
        // the check, so the rebound row must still show the fixture's alarm.
        Thread.sleep(300);
        idle();
        assertEquals(View.VISIBLE, row.findViewById(R.id.alarm).getVisibility());
    }

    @Test
    public void theDayAgendaOpensOnTheDayItIsGiven() {
        DateTime tomorrow = DateTime.now().plusDays(1).withTimeAtStartOfDay();
        insertEvent("Tomorrow's", tomorrow.withHourOfDay(9), null);
        // The DATE extra picks the day the screen shows, and the adapter reports it back as its
        // date.
        AgendaDayActivity day = Robolectric.buildActivity(AgendaDayActivity.class,
                new Intent().putExtra("DATE", tomorrow)).setup().get();
        EventsAdapter adapter = (EventsAdapter) ((ListView) day.findViewById(R.id.eventlist)).getAdapter();
        assertEquals(tomorrow, adapter.getDate());
        assertEquals("Tomorrow's", adapter.getItem(0).title);
    }

    @Test
    public void theMonthAgendaMarksDaysWithEventsAndOpensOrAddsOnADay() throws Exception {
        DateTime today = DateTime.now().withTimeAtStartOfDay();
        insertEvent("Dentist", today.withHourOfDay(12), null);
        AgendaMonthActivity month = Robolectric.buildActivity(AgendaMonthActivity.class).setup().get();
        idle();
        assertEquals(7, month.getItemHeights().length);

        GridView grid = null;
        android.view.ViewGroup pager = (android.view.ViewGroup) month.findViewById(R.id.pager);
        // The pager keeps several month pages, so the current month's page is found by its title
        // in MMMM yyyy form.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView title = (TextView) pager.getChildAt(i).findViewById(R.id.monthdate);
            if (title.getText().toString().equals(today.toString("MMMM yyyy"))) {
                grid = (GridView) pager.getChildAt(i).findViewById(R.id.monthgrid);
                // The first week-number label shows the week of the year of the month's first day.
                assertEquals(String.valueOf(today.withDayOfMonth(1).getWeekOfWeekyear()),
                        ((TextView) pager.getChildAt(i).findViewById(R.id.weeknum1)).getText().toString());
            }
        }
        final GridView monthGrid = grid;
        final AgendaMonthViewAdapter adapter = (AgendaMonthViewAdapter) grid.getAdapter();
        int position = 0;
        // Cells hold dates, so today's position is searched for rather than computed from the day
        // of the month.
        while (!adapter.getItem(position).equals(today)) {
            position++;
        }
        final int todayCell = position;
        // Any cell other than today's. With only today's event stored, that cell must have no dot.
        final int otherCell = position == 0 ? 1 : 0;
        // The dot is the bottom compound drawable, index 3 in left, top, right, bottom order, and
        // it appears once the event count has loaded.
        waitFor("the event dots", () -> ((TextView) adapter.getView(todayCell, null, monthGrid)).getCompoundDrawables()[3] != null);
        assertEquals(null, ((TextView) adapter.getView(otherCell, null, monthGrid)).getCompoundDrawables()[3]);

        // A tap opens the day agenda on that cell's date.
        grid.performItemClick(null, todayCell, 0);
        Intent open = Shadows.shadowOf(month).getNextStartedActivity();
        assertEquals(AgendaDayActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(today, open.getSerializableExtra("DATE"));

        // A long press on another day opens the editor to add an event there.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, otherCell, 0);
        Intent add = Shadows.shadowOf(month).getNextStartedActivity();
        assertEquals(AddEventActivity.class.getName(), add.getComponent().getClassName());
        assertNotNull(add.getSerializableExtra("DATE"));
    }
}
