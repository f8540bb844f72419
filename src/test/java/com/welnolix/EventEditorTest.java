/*
 * Drives AddEventActivity under Robolectric and checks what it writes to the calendar provider:
 * new events, edits of single and recurring events, all-day rounding and deletion. Events are
 * seeded with insertEvent. The editor is opened with a DATE extra for a new event, or with an
 * intent from getEditIntent for an edit. Results are read back through events() and count(). The
 * editor loads asynchronously, so every test waits with waitFor before touching views. Each dialog
 * click is followed by idle() so queued work has run before asserting.
 */
package com.welnolix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.TimePickerDialog;
import com.welnolix.activity.AddEventActivity;
import com.welnolix.handler.CalendarHandler;
import com.welnolix.object.Instance;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The event editor: new events, edits, recurring edits and deletion, against the calendar and
 * contacts stand-ins.
 */
public class EventEditorTest extends AppTestCase {

    /**
     * Builds and sets up the activity, then waits until the dialog title has text. That is the
     * sign loading finished; views read earlier would still be empty.
     */
    private AddEventActivity editor(Intent intent) throws Exception {
        final AddEventActivity editor = Robolectric.buildActivity(AddEventActivity.class, intent).setup().get();
        waitFor("the event", () -> ((TextView) editor.findViewById(R.id.dialog_title)).getText().length() > 0);
        return editor;
    }

    /**
     * Sets the text directly on the field, without simulated key presses.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Queries every event ordered by _id. Tests read columns 0 to 7 by position in this
     * projection, so reordering it would break every assertion.
     */
    private Cursor events() {
        return app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{"_id", "title", "description", "dtstart", "dtend", "allDay", "eventTimezone", "rrule"}, null, null, "_id");
    }

    /**
     * Counts the rows of a child table, such as reminders or attendees, that belong to one event.
     * The cursor is closed before returning.
     */
    private int count(Uri uri, long eventId) {
        Cursor c = app.getContentResolver().query(uri, null, "event_id = ?", new String[]{String.valueOf(eventId)}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Inserts a one-hour event in calendar 1 with the description Notes and the given rrule, which
     * is null for a single event. It then adds one 30-minute reminder with method 1, so edit tests
     * start with exactly one reminder. The new id is parsed from the last path segment of the
     * returned URI.
     */
    private long insertEvent(String title, DateTime start, String rrule) {
        ContentValues event = new ContentValues();
        event.put("calendar_id", 1);
        event.put("title", title);
        event.put("description", "Notes");
        event.put("dtstart", start.getMillis());
        event.put("dtend", start.plusHours(1).getMillis());
        event.put("rrule", rrule);
        long id = Long.parseLong(app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event).getLastPathSegment());
        ContentValues reminder = new ContentValues();
        reminder.put("event_id", id);
        reminder.put("minutes", 30);
        reminder.put("method", 1);
        app.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminder);
        return id;
    }

    @Test
    public void aNewEventIsSavedWithItsRemindersGuestAndIcon() throws Exception {
        DateTime day = DateTime.now().plusDays(2).withTimeAtStartOfDay();
        ContentValues ann = new ContentValues();
        ann.put("display_name", "Ann");
        ann.put("email", "ann@example.invalid");
        // Adds a contact so the guest picker result below can point at a real row.
        Uri contact = app.getContentResolver().insert(Uri.parse("content://com.android.contacts/contacts"), ann);

        AddEventActivity editor = editor(new Intent().putExtra("DATE", day));
        ShadowActivity shadow = Shadows.shadowOf(editor);
        assertEquals(app.getString(R.string.add_event_title), text(editor.findViewById(R.id.dialog_title)));
        type(editor, R.id.title, "Birthday");
        type(editor, R.id.location, "Home");
        // Adds one reminder row to the form. The saved event is expected to carry exactly one
        // reminder.
        ScreensTest.withText(editor.findViewById(android.R.id.content), app.getString(R.string.add_reminder)).performClick();

        ScreensTest.withText(editor.findViewById(android.R.id.content), app.getString(R.string.add_guest)).performClick();
        // The guest button starts an activity for a result. Returning the contact URI with
        // RESULT_OK makes the editor list that contact as an attendee.
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals("Ann", text(((android.view.ViewGroup) editor.findViewById(R.id.attendees)).getChildAt(0).findViewById(R.id.attendee_name)));

        editor.findViewById(R.id.iconChooser).performClick();
        ShadowActivity.IntentForResult icon = shadow.getNextStartedActivityForResult();
        // The icon chooser returns icon number 102 in the icon extra. The editor stores it as a
        // marker line appended to the description, as the assertion below shows.
        shadow.receiveResult(icon.intent, Activity.RESULT_OK, new Intent().putExtra("icon", 102));

        ScreensTest.withText(editor.findViewById(android.R.id.content), app.getString(R.string.done)).performClick();
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Cursor c = events();
        assertTrue(c.moveToFirst());
        assertEquals("Birthday", c.getString(1));
        // No description was typed, so the stored description is only a newline followed by the
        // icon marker.
        assertEquals("\n#wowcal-icon-102.png", c.getString(2));
        assertEquals(day.toLocalDate(), new DateTime(c.getLong(3)).toLocalDate());
        long id = c.getLong(0);
        c.close();
        assertEquals(1, count(CalendarContract.Reminders.CONTENT_URI, id));
        assertEquals(1, count(CalendarContract.Attendees.CONTENT_URI, id));

        // CalendarHandler sees provider changes asynchronously. The test waits until it reports
        // the single event for that day before reading its icon.
        waitFor("the calendar change", () -> CalendarHandler.getInstance().getEvents(day).size() == 1);
        Instance shown = CalendarHandler.getInstance().getEvents(day).get(0);
        assertEquals(102, shown.icon);
    }

    @Test
    public void anUnchangedNewEventIsDroppedWithAWarning() throws Exception {
        // Saving a form with nothing changed must insert nothing. The editor shows a warning toast
        // and sets RESULT_CANCELED.
        AddEventActivity editor = editor(new Intent().putExtra("DATE", DateTime.now()));
        ScreensTest.withText(editor.findViewById(android.R.id.content), app.getString(R.string.done)).performClick();
        assertEquals(app.getString(R.string.warning_empty_event), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(editor).getResultCode());
        assertEquals(0, events().getCount());
    }

    @Test
    public void anEditedEventIsUpdatedWithItsRemindersAndDeletedAfterConfirmation() throws Exception {
        long id = insertEvent("Dentist", DateTime.now().plusDays(1).withTime(9, 0, 0, 0), null);
        // recreate() below rebuilds the activity as a configuration change would. The title,
        // description and reminder must be loaded again, which is why the waits are repeated.
        ActivityController<AddEventActivity> opened = Robolectric.buildActivity(AddEventActivity.class, AddEventActivity.getEditIntent(app, id)).setup();
        waitFor("the event", () -> text(opened.get().findViewById(R.id.title)).equals("Dentist"));
        opened.recreate();
        final AddEventActivity editor = opened.get();
        waitFor("the event again", () -> ((TextView) editor.findViewById(R.id.dialog_title)).getText().length() > 0);
        assertEquals(app.getString(R.string.editevent), text(editor.findViewById(R.id.dialog_title)));
        assertEquals("Notes", text(editor.findViewById(R.id.description)));
        // Waits until the single reminder seeded by insertEvent is shown, so the save below
        // includes it.
        waitFor("the reminders", () -> ((android.view.ViewGroup) editor.findViewById(R.id.reminders)).getChildCount() == 1);
        type(editor, R.id.title, "Orthodontist");
        ScreensTest.withText(editor.findViewById(android.R.id.content), app.getString(R.string.done)).performClick();
        Cursor c = events();
        c.moveToFirst();
        assertEquals("Orthodontist", c.getString(1));
        c.close();
        // After the save the event still has exactly one reminder, not zero and not two.
        assertEquals(1, count(CalendarContract.Reminders.CONTENT_URI, id));

        AddEventActivity again = editor(AddEventActivity.getEditIntent(app, id));
        // Delete asks for confirmation first. Only the positive button removes the event, and its
        // reminders go with it.
        ScreensTest.withText(again.findViewById(android.R.id.content), app.getString(R.string.delete)).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, events().getCount());
        assertEquals(0, count(CalendarContract.Reminders.CONTENT_URI, id));
    }

    @Test
    public void aRecurringEventEditedFromOneInstanceKeepsTheSeriesDateAndTakesTheNewTime() throws Exception {
        // The series started a week ago, and the edit intent carries the begin and end of that
        // first occurrence.
        DateTime first = DateTime.now().minusDays(7).withTime(9, 0, 0, 0);
        long id = insertEvent("Gym", first, "FREQ=WEEKLY");
        AddEventActivity editor = editor(AddEventActivity.getEditIntent(app, id, first.getMillis(), first.plusHours(1).getMillis()));

        editor.findViewById(R.id.start).findViewById(R.id.time).performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) editor.getFragmentManager().findFragmentByTag("timepicker");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        android.widget.TimePicker time = (android.widget.TimePicker) Shadows.shadowOf(dialog).getView();
        // Moving the start from 9:00 to 10:30 moves the end by the same 90 minutes, from 10:00 to
        // 11:30, so the one-hour duration is kept.
        time.setHour(10);
        time.setMinute(30);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("10:30", text(editor.findViewById(R.id.start).findViewById(R.id.time)));
        assertEquals("11:30", text(editor.findViewById(R.id.end).findViewById(R.id.time)));

        ScreensTest.withText(editor.findViewById(android.R.id.content), app.getString(R.string.done)).performClick();
        Cursor c = events();
        c.moveToFirst();
        // Saving from an instance keeps the series' first date and applies only the new time of
        // day. The rule and the description are kept as they were.
        assertEquals(first.withTime(10, 30, 0, 0).getMillis(), c.getLong(3));
        assertEquals(first.withTime(11, 30, 0, 0).getMillis(), c.getLong(4));
        assertEquals("FREQ=WEEKLY", c.getString(7));
        assertEquals("Notes", c.getString(2));
        c.close();
    }

    @Test
    public void aRecurringAllDayEventEditedFromOneInstanceKeepsTheSeriesDate() throws Exception {
        // An all-day event is stored at UTC midnight with dtend one day later. The update below
        // turns the seeded timed event into that form.
        DateTime first = new DateTime(2027, 3, 1, 0, 0, DateTimeZone.UTC);
        long id = insertEvent("Holiday", first, "FREQ=WEEKLY");
        ContentValues allDay = new ContentValues();
        allDay.put("allDay", 1);
        allDay.put("dtend", first.plusDays(1).getMillis());
        allDay.put("eventTimezone", "UTC");
        app.getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), allDay, null, null);
        AddEventActivity editor = editor(AddEventActivity.getEditIntent(app, id, first.getMillis(), first.plusDays(1).getMillis()));

        // Opens the start date picker so a date one week later can be chosen for this instance.
        editor.findViewById(R.id.start).findViewById(R.id.date).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ((DatePickerDialog) editor.getFragmentManager().findFragmentByTag("datepicker")).getDialog();
        ((DatePicker) Shadows.shadowOf(dialog).getView()).updateDate(2027, 2, 8);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        ScreensTest.withText(editor.findViewById(android.R.id.content), app.getString(R.string.done)).performClick();
        Cursor c = events();
        c.moveToFirst();
        // For an all-day series, changing the date from one instance does not move the series.
        // Start and end stay on the original UTC days.
        assertEquals(first.getMillis(), c.getLong(3));
        assertEquals(first.plusDays(1).getMillis(), c.getLong(4));
        c.close();
    }

    @Test
    public void movingTheStartDateKeepsTheDurationAndAnAllDayEventIsRoundedToUtcDays() throws Exception {
        // The day is built in the default zone. The end time text is captured so the test can
        // check that moving the date leaves it alone.
        DateTime day = new DateTime(2027, 3, 8, 0, 0);
        AddEventActivity editor = editor(new Intent().putExtra("DATE", day));
        type(editor, R.id.title, "Trip");
        String endTime = text(editor.findViewById(R.id.end).findViewById(R.id.time));

        editor.findViewById(R.id.start).findViewById(R.id.date).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) editor.getFragmentManager().findFragmentByTag("datepicker");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        ((DatePicker) Shadows.shadowOf(dialog).getView()).updateDate(2027, 2, 10);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // Moving the start two days forward carries the end date with it and keeps the end time,
        // so the duration is unchanged.
        assertEquals("10 Mar 2027", text(editor.findViewById(R.id.start).findViewById(R.id.date)));
        assertEquals("10 Mar 2027", text(editor.findViewById(R.id.end).findViewById(R.id.date)));
        assertEquals(endTime, text(editor.findViewById(R.id.end).findViewById(R.id.time)));

        ((CheckBox) editor.findViewById(R.id.allday)).setChecked(true);
        // Checking all day hides the time fields.
        assertEquals(View.GONE, editor.findViewById(R.id.start).findViewById(R.id.time).getVisibility());
        ScreensTest.withText(editor.findViewById(android.R.id.content), app.getString(R.string.done)).performClick();
        Cursor c = events();
        c.moveToFirst();
        // An all-day event is saved at UTC midnight of the chosen day and ends at the next UTC
        // midnight. It gets allDay 1 and timezone UTC, even though the form worked in the default
        // zone.
        assertEquals(new DateTime(2027, 3, 10, 0, 0, DateTimeZone.UTC).getMillis(), c.getLong(3));
        assertEquals(new DateTime(2027, 3, 11, 0, 0, DateTimeZone.UTC).getMillis(), c.getLong(4));
        assertEquals(1, c.getInt(5));
        assertEquals("UTC", c.getString(6));
        c.close();
    }
}
