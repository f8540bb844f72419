/*
 * Screen for creating or editing a calendar event. onCreate reads an event id from the launching
 * intent, plus the begin and end of an occurrence for a recurring event, and starts one cursor
 * loader for either the occurrence or the event row. When that load finishes, the mode is set, the
 * views are bound and then filled; reminders and guests arrive later through receivers that
 * rebuild their lists. Pickers edit the shared start and end fields, and done copies the form back
 * into the event and saves it through the mode.
 */
package com.welnolix.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.welnolix.App;
import com.welnolix.C;
import com.welnolix.R;
import com.welnolix.adapter.CalendarsAdapter;
import com.welnolix.handler.AttendeeReceiver;
import com.welnolix.handler.CalendarHandler;
import com.welnolix.handler.ReminderReceiver;
import com.welnolix.object.Attendee;
import com.welnolix.object.Calendar;
import com.welnolix.object.Event;
import com.welnolix.object.Fixture;
import com.welnolix.object.Instance;
import com.welnolix.object.Reminder;
import com.welnolix.util.Utils;
import com.welnolix.view.ReminderView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.MutableDateTime;
import org.joda.time.ReadableInstant;

import uk.co.androidalliance.edgeeffectoverride.ScrollView;

public class AddEventActivity extends FragmentActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Decides the dialog title and whether saving creates a new event or updates an existing one
     * through the handler; NEW also hides the action bar in initViews.
     */
    enum Mode {
        NEW(R.string.add_event_title) {
            @Override
            public void saveEvent(Event event) {
                CalendarHandler.getInstance().createEvent(event);
            }
        },
        EDIT(R.string.editevent) {
            @Override
            public void saveEvent(Event event) {
                CalendarHandler.getInstance().updateEvent(event);
            }
        };

        /**
         * String resource id that initViews shows as the dialog title.
         */
        public final int mTitleId;

        Mode(int titleId) {
            this.mTitleId = titleId;
        }

        public abstract void saveEvent(Event event);
    }

    /**
     * Null until onLoadFinished (or eventFromIntent) sets it; initViews and done both read it, so
     * neither may run before the load finishes.
     */
    private Mode mMode;

    static private final String TAG = "add event";

    /**
     * Null until the loader delivers; done mutates this same object in place before saving it.
     */
    private Event event;

    private ImageButton icon;
    /**
     * Working start and end in epoch millis, edited by the pickers and copied into the event only
     * by done. For an all-day event, end holds the last day rather than the following midnight.
     */
    private long start, end;

    /**
     * Set only by AllDayListener; done reads this flag rather than the checkbox.
     */
    private boolean isAllDay;

    private EditText title;
    private EditText location;
    private EditText startdate;
    private EditText starttime;
    private EditText enddate;
    private EditText endtime;
    private CheckBox allday;
    private EditText description;
    private Spinner repetition;
    private Spinner availability;
    private Spinner privacy;
    private ViewGroup attendeeList;
    private ViewGroup reminderList;
    private Spinner calendarPicker;

    /**
     * Drawable resource id shown in the icon button while the event has no icon number.
     */
    private int defaultIcon;

    /**
     * The loader id selects both the query in onCreateLoader and the branch taken in
     * onLoadFinished.
     */
    private static final int LOADER_INSTANCE = 0;
    private static final int LOADER_EVENT = 1;

    /**
     * Defaults to 0 when the intent carries no id.
     */
    private long eventId;

    private long instanceBegin;

    private long instanceEnd;

    /**
     * Non-null only after an occurrence has been loaded; it switches populateDateTime and done to
     * occurrence handling.
     */
    private Instance instance;

    private ScrollView scrollView;

    private View calendarPickerLayout;

    /**
     * IS_RECURRING is false here, so onCreate loads the event row by id.
     */
    public static Intent getEditIntent(Context context, long eventId) {
        Intent intent = new Intent(context, AddEventActivity.class);
        intent.putExtra(C.Extra.EVENT_ID, eventId);
        intent.putExtra(C.Extra.IS_RECURRING, false);
        return intent;
    }

    /**
     * Marks the intent recurring, so onCreate loads the occurrence lying between begin and end
     * instead of the bare event row.
     */
    public static Intent getEditIntent(Context context, long eventId, long begin, long end) {
        Intent intent = getEditIntent(context, eventId);
        intent.putExtra(C.Extra.IS_RECURRING, true);
        intent.putExtra(C.Extra.BEGIN, begin);
        intent.putExtra(C.Extra.END, end);
        return intent;
    }

    /**
     * Only starts a loader; the form views are bound and filled later in onLoadFinished, once it
     * is known whether the event exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_event_activity);

        defaultIcon = Utils.resourceForIcon(getResources().getInteger(R.integer.default_icon_not_set));

        eventId = getIntent().getLongExtra(C.Extra.EVENT_ID, 0);
        Bundle args = new Bundle();
        // The id is passed as a string because onCreateLoader appends it into a URI path or
        // selection text.
        args.putString(C.Extra.EVENT_ID, String.valueOf(eventId));
        if (getIntent().getBooleanExtra(C.Extra.IS_RECURRING, false)) {
            // Missing extras fall back to the current time, which gives a zero-length occurrence
            // window.
            instanceBegin = getIntent().getLongExtra(C.Extra.BEGIN, System.currentTimeMillis());
            instanceEnd = getIntent().getLongExtra(C.Extra.END, System.currentTimeMillis());

            args.putLong(C.Extra.BEGIN, instanceBegin);
            args.putLong(C.Extra.END, instanceEnd);
            getSupportLoaderManager().initLoader(LOADER_INSTANCE, args, this);
        } else {
            getSupportLoaderManager().initLoader(LOADER_EVENT, args, this);
        }

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        scrollView.setEdgeEffectColor(C.ACCENT_COLOR);

        // Registered before the load finishes, so onClick must check that the event exists.
        findViewById(R.id.iconChooser).setOnClickListener(this);
    }

    /**
     * Needs both the event and the views bound by initViews. Guests and reminders are only
     * requested here and fill in asynchronously afterwards.
     */
    private void populateViews() {
        populateCalendarChooser();
        populateDateTime();
        // A negative icon number means none is set: the default icon is tinted gray, and
        // onActivityResult clears that tint once an icon is chosen.
        if (event.iconNumber >= 0) {
            icon.setImageResource(Utils.resourceForIcon(event.iconNumber));
        } else {
            icon.setImageResource(defaultIcon);
            icon.setColorFilter(getResources().getColor(R.color.gray));
        }
        title.setText(event.title);
        location.setText(event.location);
        allday.setChecked(event.allDay);

        populateGuests();

        description.setText(event.description);

        populateReminders();

        availability.setSelection(event.availability);
        // The privacy spinner has no entry for stored level 1. Stored 0 and 1 both map to position
        // 0, 2 to 1 and 3 to 2; done reverses this, so a stored 1 comes back as 0.
        int level = event.accessLevel;
        if (level > 0) {
            level--;
        }
        privacy.setSelection(level);

        // Maps the recurrence rule to a spinner position; done maps it back with Event.getRRule.
        int rrIndex = Event.getRRIndex(event.rrule);
        repetition.setSelection(rrIndex);
    }

    private void populateReminders() {
        // Ids below zero skip the load, so the list keeps whatever rows the layout inflated.
        if (event.id >= 0) {
            CalendarHandler.getInstance().loadRemindersAsync(event.id, mReminderReceiver);
        }
    }

    private void populateGuests() {
        if (event.id >= 0) {
            CalendarHandler.getInstance().loadAttendeesAsync(event.id, mGuestReceiver);
        }
    }

    /**
     * An occurrence's own begin and end override the series times. For an all-day event one day is
     * subtracted from end, so an end at the midnight starting 4 May shows as 3 May, the event's
     * last day; done adds the day back.
     */
    protected void populateDateTime() {
        start = event.start;
        end = event.end;
        if (instance != null) {
            start = instance.begin;
            end = instance.end;
        }
        if (event.allDay) {
            end = new DateTime(end).minusDays(1).getMillis();
        }

        showDate(start, startdate);
        showTime(start, starttime);

        showDate(end, enddate);
        showTime(end, endtime);
    }

    /**
     * Lists every calendar from the handler and preselects the event's calendar.
     */
    protected void populateCalendarChooser() {
        CalendarHandler ch = CalendarHandler.getInstance();
        Calendar[] calendars = ch.getCalendars();
        CalendarsAdapter calendarsAdapter = new CalendarsAdapter(this, calendars, true, R.layout.row_calender_spinner_item);
        calendarPicker.setAdapter(calendarsAdapter);

        calendarPicker.setSelection(calendarsAdapter.findPositionOf(event.calendarId));
    }

    /**
     * An icon picked during this session (kept in the button's tag) wins over the event's stored
     * number, so the chooser opens on the current choice.
     */
    public void chooseIcon(View v) {
        Intent intent = new Intent(this, IconChooser.class);
        Object rawTag = icon.getTag(R.id.icon);
        if (rawTag instanceof Integer) {
            int number = (Integer) rawTag;
            intent.putExtra(C.Extra.ICON_NUMBER, number);
        } else {
            intent.putExtra(C.Extra.ICON_NUMBER, event.iconNumber);
        }
        startActivityForResult(intent, C.Request.ICON);
    }

    /**
     * Also registers the click listener, which makes each date field open a picker through
     * onClick.
     */
    private void showDate(long dateTimeMillis, EditText view) {
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
        view.setText(sdf.format(new Date(dateTimeMillis)));
        view.setOnClickListener(this);
    }

    private void showTime(long dateTimeMillis, EditText view) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        view.setText(sdf.format(new Date(dateTimeMillis)));
        view.setOnClickListener(this);
    }

    /**
     * Binds every form view. mMode must already be set, because it decides the title and whether
     * the action bar is shown.
     */
    protected void initViews() {
        ((TextView) findViewById(R.id.dialog_title)).setText(mMode.mTitleId);

        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        scrollView.setEdgeEffectColor(C.ACCENT_COLOR);

        calendarPickerLayout = findViewById(R.id.calendar_picker_layout);
        calendarPickerLayout.setBackgroundColor(C.ACCENT_COLOR);
        calendarPicker = (Spinner) findViewById(R.id.calendar_picker);
        icon = (ImageButton) findViewById(R.id.iconChooser);
        title = (EditText) findViewById(R.id.title);
        location = (EditText) findViewById(R.id.location);
        // The start and end rows reuse the same child ids, so each lookup is scoped to its own
        // row.
        View row = findViewById(R.id.start);
        startdate = (EditText) row.findViewById(R.id.date);
        starttime = (EditText) row.findViewById(R.id.time);

        row = findViewById(R.id.end);
        enddate = (EditText) row.findViewById(R.id.date);
        endtime = (EditText) row.findViewById(R.id.time);

        allday = (CheckBox) findViewById(R.id.allday);
        allday.setOnCheckedChangeListener(new AllDayListener());

        attendeeList = (ViewGroup) findViewById(R.id.attendees);
        description = (EditText) findViewById(R.id.description);

        repetition = (Spinner) findViewById(R.id.repetition);

        reminderList = (ViewGroup) findViewById(R.id.reminders);

        availability = (Spinner) findViewById(R.id.availability);
        privacy = (Spinner) findViewById(R.id.privacy);

        if (mMode == Mode.NEW) {
            findViewById(R.id.action_bar).setVisibility(View.GONE);
        }

        fixFocusColor(C.ACCENT_COLOR, title, location, description);
    }

    /**
     * Gives each field its own state list: the tinted patch when focused or activated, otherwise
     * the default background. The empty state set is added last because a StateListDrawable uses
     * the first state that matches, so it serves as the fallback.
     */
    @SuppressWarnings("deprecation")
    private void fixFocusColor(int color, EditText... views) {
        Resources res = getResources();
        NinePatchDrawable original = (NinePatchDrawable) res.getDrawable(R.drawable.textfield_activated_holo_light);
        NinePatchDrawable patch = tintNinePatch(color, res, original);
        for (EditText view : views) {
            StateListDrawable bg = new StateListDrawable();
            bg.addState(new int[] { android.R.attr.state_focused }, patch);
            bg.addState(new int[] { android.R.attr.state_activated }, patch);
            bg.addState(new int[0], res.getDrawable(R.drawable.textfield_default_holo_light));
            view.setBackgroundDrawable(bg);
        }
    }

    /**
     * Decodes the same resource as a bitmap and draws it onto a mutable copy through a SRC_ATOP
     * filter, so the color takes each pixel's alpha and the shape is kept. The original chunk and
     * padding are reused so the result still stretches and insets like the original.
     */
    protected NinePatchDrawable tintNinePatch(int color, Resources res, NinePatchDrawable original) {
        Rect padding = new Rect();
        original.getPadding(padding);
        Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.textfield_activated_holo_light);
        Paint p = new Paint();
        ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        p.setColorFilter(filter);
        Bitmap tinted = bmp.copy(bmp.getConfig(), true);
        Canvas canvas = new Canvas(tinted);
        canvas.drawBitmap(bmp, 0, 0, p);
        return new NinePatchDrawable(res, tinted, bmp.getNinePatchChunk(), padding, null);
    }

    /**
     * Deletes only after the user confirms, then finishes with RESULT_OK; cancelling just closes
     * the dialog.
     */
    public void confirmDelete(View v) {
        new AlertDialog.Builder(this).setMessage(R.string.confirmDeleteMessage)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CalendarHandler.getInstance().delete(event);
                        setResult(RESULT_OK);
                        finish();
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * An EVENT extra means editing that event. Otherwise a new event is created, seeded from a
     * DATE (on a half-hour start) or from a FIXTURE when either extra is present.
     */
    protected Event eventFromIntent() {
        Intent intent = getIntent();
        Event e;
        if (intent.hasExtra(C.Extra.EVENT)) {
            mMode = Mode.EDIT;
            e = (Event) intent.getSerializableExtra(C.Extra.EVENT);
        } else {
            mMode = Mode.NEW;
            e = new Event();
            if (intent.hasExtra(C.Extra.DATE)) {
                ReadableInstant date = (ReadableInstant) intent.getSerializableExtra(C.Extra.DATE);
                e.setTimeHalfHour(date);
            } else if (intent.hasExtra(C.Extra.FIXTURE)) {
                Fixture fixture = (Fixture) intent.getSerializableExtra(C.Extra.FIXTURE);
                e.init(fixture);
            }
        }
        return e;
    }

    /**
     * Represents time and date set listener of Event date-time
     */
    class OnEventDateSetListener implements DatePickerDialog.OnDateSetListener, android.app.DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
            android.app.TimePickerDialog.OnTimeSetListener {

        /**
         * Chooses which bound the picker edits and which of start or end seeds the picker.
         */
        boolean mIsStartDate;

        OnEventDateSetListener(boolean isStartDate) {
            mIsStartDate = isStartDate;
        }

        /**
         * Pickers report months from 0, Joda counts from 1, hence the +1. Changing the start keeps
         * the duration: 3 May 10:00–11:00 moved to 5 May becomes 5 May 10:00–11:00. An end set
         * before the start pulls the start to it, which leaves zero length.
         */
        private void setDate(int year, int month, int day) {
            MutableDateTime time = new MutableDateTime(mIsStartDate ? start : end);
            time.setYear(year);
            time.setMonthOfYear(month + 1);
            time.setDayOfMonth(day);
            long millis = time.getMillis();
            if (mIsStartDate) {
                long duration = end - start;
                start = millis;
                end = start + duration;
            } else {
                end = millis;
                if (end < start) {
                    start = end;
                }
            }
            showDate(start, startdate);
            showDate(end, enddate);
            showTime(start, starttime);
            showTime(end, endtime);
        }

        /**
         * Changing the start keeps the duration. An end time earlier than the start is taken as
         * the next day: with start 23:00, choosing end 01:00 gives 01:00 on the following day.
         */
        private void setTime(int hour, int min) {
            MutableDateTime time = new MutableDateTime(mIsStartDate ? start : end);
            time.setHourOfDay(hour);
            time.setMinuteOfHour(min);

            long millis = time.getMillis();
            DateTime startDate = new DateTime(start);
            if (mIsStartDate) {
                long duration = end - start;
                start = millis;
                end = start + duration;
            } else {
                if (time.isBefore(startDate)) {
                    time.addDays(1);
                }
                end = time.getMillis();
            }

            showDate(start, startdate);
            showDate(end, enddate);
            showTime(start, starttime);
            showTime(end, endtime);
        }

        /**
         * Both the platform and the library picker callbacks land in setDate and setTime, so
         * either dialog updates the same fields.
         */
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            setDate(year, monthOfYear, dayOfMonth);
        }

        public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
            setDate(year, monthOfYear, dayOfMonth);
        }

        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            setTime(hourOfDay, minute);
        }

        @Override
        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
            setTime(hourOfDay, minute);
        }

    }

    /**
     * The date and time fields only receive clicks after showDate or showTime has run, which is
     * after the load.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iconChooser) {
            // Before the event has loaded there is no icon to choose from.
            if (event != null) chooseIcon(v);
        } else {
            boolean isStart = v == startdate || v == starttime;
            OnEventDateSetListener listener = new OnEventDateSetListener(isStart);
            // Seeds the picker with the current bound in the default time zone.
            LocalDateTime time = new LocalDateTime(isStart ? start : end);
            if (v == startdate) {
                showDateDialog(time, listener);
            } else if (v == starttime) {
                showTimeDialog(time, listener);
            } else if (v == enddate) {
                showDateDialog(time, listener);
            } else if (v == endtime) {
                showTimeDialog(time, listener);
            }
        }
    }

    /**
     * Uses the library radial picker from Ice Cream Sandwich on, and the platform dialog before
     * that; both report back to the same listener.
     */
    @SuppressLint("NewApi")
    protected void showTimeDialog(LocalDateTime time, OnEventDateSetListener listener) {
        int hour = time.getHourOfDay();
        int min = time.getMinuteOfHour();
        boolean is24HourFormat = DateFormat.is24HourFormat(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            TimePickerDialog picker = TimePickerDialog.newInstance(listener, hour, min, is24HourFormat);
            picker.show(getFragmentManager(), "timepicker");
        } else {
            android.app.TimePickerDialog picker = new android.app.TimePickerDialog(this, listener, hour, min, is24HourFormat);
            picker.show();
        }
    }

    @SuppressLint("NewApi")
    protected void showDateDialog(LocalDateTime time, OnEventDateSetListener listener) {
        int year = time.getYear();
        // Joda months run 1–12 but the pickers expect 0–11.
        int monthOfYear = time.getMonthOfYear() - 1;
        int dayOfMonth = time.getDayOfMonth();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(listener, year, monthOfYear, dayOfMonth);
            // The library picker offers only the years in this range.
            datePickerDialog.setYearRange(1985, 2028);
            datePickerDialog.show(getFragmentManager(), "datepicker");
        } else {
            android.app.DatePickerDialog picker = new android.app.DatePickerDialog(this, listener, year, monthOfYear, dayOfMonth);
            picker.show();
        }
    }

    /**
     * The row keeps the reminder so that done can read it back with getDataObject.
     */
    public void addReminderWith(Reminder r) {
        ReminderView row = (ReminderView) LayoutInflater.from(this).inflate(R.layout.row_reminder, reminderList, false);
        row.setDataObject(r);
        reminderList.addView(row);
    }

    public void addReminder(View v) {
        addReminderWith(new Reminder());
    }

    /**
     * The picked contact's URI comes back in onActivityResult, and its last path segment is used
     * as the contact id.
     */
    public void openContactPicker(View v) {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, C.Request.ATTENDEE);
    }

    /**
     * A contact that the handler cannot resolve is logged and no row is added.
     */
    public void addAttendee(String contactId) {
        Attendee attendee = CalendarHandler.getInstance().getAttendee(contactId, event);
        if (attendee == null) {
            Log.w(TAG, "attendee not found, id = " + contactId);
        } else {
            addAttendee(attendee);
        }
    }

    /**
     * The Attendee is stored in the row's tag, which is the only place done reads guests from.
     */
    public void addAttendee(Attendee attendee) {
        View row = LayoutInflater.from(this).inflate(R.layout.row_attendee, attendeeList, false);
        TextView name = (TextView) row.findViewById(R.id.attendee_name);
        name.setText(attendee.name);
        row.setTag(R.id.attendees, attendee);
        attendeeList.addView(row);
    }

    /**
     * Hides both time fields for an all-day event and records the choice for done.
     */
    private class AllDayListener implements CompoundButton.OnCheckedChangeListener {

        private static final int ATTENDEE = 0;

        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            starttime.setVisibility(checked ? View.GONE : View.VISIBLE);
            endtime.setVisibility(checked ? View.GONE : View.VISIBLE);
            isAllDay = checked;
        }

    }

    /**
     * The remove button sits directly inside its row, so removing the button's parent drops the
     * whole row.
     */
    public void removeReminder(View v) {
        View parent = (View) v.getParent();
        reminderList.removeView(parent);
    }

    public void removeAttendee(View v) {
        View parent = (View) v.getParent();
        attendeeList.removeView(parent);
    }

    public void cancel(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void done(View v) {
        // A copy made before editing, used at the end to detect a new event the user left
        // untouched.
        Event original = new Event(event);

        // retrive values.
        event.description = description.getText().toString();
        event.location = location.getText().toString();
        event.title = title.getText().toString();

        event.availability = availability.getSelectedItemPosition();

        // For a series, the edited times give only the time of day; the date stays that of the
        // series' first start. Example: a series from 1 May 09:00, with an occurrence edited to
        // 10:30–11:30, saves as 1 May 10:30–11:30.
        if (instance == null) {
            event.start = start;
            event.end = end;
        } else {
            DateTime newTime = new DateTime(start);
            DateTime oldTime = new DateTime(instance.dtStart);
            oldTime = oldTime.withTime(newTime.getHourOfDay(), newTime.getMinuteOfHour(), 0, 0);
            event.start = oldTime.getMillis();
            long duration = end - start;
            event.end = event.start + duration;
        }
        event.allDay = isAllDay;
        if (isAllDay) {
            // round to day (a series keeps its first date from above), set timezone to UTC
            event.start = midnightBefore(event.start);
            event.end = midnightAfter(event.end);
            event.timezone = "UTC";
        }

        // spinner positions skip access level 1
        int level = privacy.getSelectedItemPosition();
        // Reverses populateViews: position 0 stays 0, position 1 becomes 2 and position 2 becomes
        // 3.
        if (level > 0) {
            level++;
        }
        event.accessLevel = level;
        event.rrule = Event.getRRule(repetition.getSelectedItemPosition());

        // icon
        Object rawTag = icon.getTag(R.id.icon);
        // The tag exists only after the icon chooser has returned; otherwise the event keeps its
        // number.
        if (rawTag instanceof Integer) {
            int number = (Integer) rawTag;
            if (event.iconNumber != number) {
                event.iconNumber = number;
            }
        }

        // reminders
        HashSet<String> reminders = new HashSet<String>();
        // The lists are rebuilt from the rows on screen, so rows that were removed are dropped
        // from the event, and a reminder set twice is kept once.
        event.reminders.clear();
        for (int i = 0; i < reminderList.getChildCount(); i++) {
            Reminder reminder = ((ReminderView) reminderList.getChildAt(i)).getDataObject();
            // Two reminders count as duplicates when their toString values match.
            if (reminders.add(reminder.toString())) {
                event.reminders.add(reminder);
            }
        }

        // attendees
        HashSet<String> attendees = new HashSet<String>();
        event.attendees.clear();
        for (int i = 0; i < attendeeList.getChildCount(); i++) {
            View attendeeView = attendeeList.getChildAt(i);
            Attendee attendee = (Attendee) attendeeView.getTag(R.id.attendees);
            // A row without an Attendee tag is skipped, and so is a guest whose address is
            // already listed.
            if (attendee != null && attendees.add(attendee.email)) {
                event.attendees.add(attendee);
            }
        }

        // calendar
        long calendarId = calendarPicker.getSelectedItemId();
        if (calendarId != event.calendarId) {
            event.calendarId = calendarId;
            App.setLastUsedCalendar(calendarId);
        }
        
        // Only new events are compared with the original; an edited event is saved even when
        // nothing changed.
        if (mMode == Mode.NEW && event.sameAs(original)) {
            // No modification, don't do anything
            Toast.makeText(this, R.string.warning_empty_event, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // save
            Intent intent = new Intent();
            // Creates or updates according to the mode, then returns the saved event to the caller
            // in the result.
            mMode.saveEvent(event);
            intent.putExtra(C.Extra.EVENT, event);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Rereads the local fields as UTC and returns that day's UTC midnight.
     */
    private long midnightBefore(long time) {
        return new DateTime(time).withZoneRetainFields(DateTimeZone.UTC).withTimeAtStartOfDay().getMillis();
    }

    /**
     * The UTC midnight that follows the given day, an exclusive end for all-day events.
     */
    private long midnightAfter(long time) {
        return new DateTime(time).withZoneRetainFields(DateTimeZone.UTC).withTimeAtStartOfDay().plusDays(1).getMillis();
    }

    /**
     * A missing icon number falls back to -1, and the gray tint for an unset icon is removed.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (resultCode == RESULT_OK) {
            if (requestCode == C.Request.ICON && result != null) {
                int iconNumber = result.getIntExtra(C.Extra.ICON_NUMBER, -1);
                icon.setImageResource(Utils.resourceForIcon(iconNumber));
                icon.setTag(R.id.icon, Integer.valueOf(iconNumber));
                icon.setColorFilter(null);
            } else if (requestCode == C.Request.ATTENDEE) {
                String contactId = result.getData().getLastPathSegment();
                addAttendee(contactId);
            }
        }
    }

    // Attendee Loader
    private AttendeeReceiver mGuestReceiver = new AttendeeReceiver() {

        @Override
        public void onStopReceiveAttendees() {

        }

        @Override
        public void onStartReceiveAttendees() {
            attendeeList.removeAllViews();
        }

        @Override
        public void onReceiveAttendee(Attendee a) {
            addAttendee(a);
        }
    };

    // Reminders loader
    private ReminderReceiver mReminderReceiver = new ReminderReceiver() {

        @Override
        public void onStartReceiveReminders() {
            reminderList.removeAllViews();
        }

        @Override
        public void onReceiveReminder(Reminder r) {
            addReminderWith(r);
        }

        @Override
        public void onStopReceiveReminders() {

        }
    };

    /**
     * The occurrence query appends begin and end to the instances URI as path segments and filters
     * on the event id. The event query reads the single row by id. Any other id gets a null
     * loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String eventId = bundle.getString(C.Extra.EVENT_ID);
        CursorLoader loader = null;
        if (id == LOADER_INSTANCE) {
            long begin = bundle.getLong(C.Extra.BEGIN);
            long end = bundle.getLong(C.Extra.END);
            Uri instance = Instance.getUri().buildUpon().appendPath(String.valueOf(begin)).appendPath(String.valueOf(end)).build();

            loader = new CursorLoader(this, instance, Instance.FIELDS, "event_id=" + eventId, null, null);
        } else if (id == LOADER_EVENT) {
            loader = new CursorLoader(this, Uri.withAppendedPath(Event.URI, eventId), Event.FIELDS, null, null, null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // mMode must be set before initViews, because the dialog title and the hidden action bar
        // depend on it. initViews must run before populateViews, because populateViews uses the
        // view fields it assigns. The loader is destroyed once read, which closes its cursor, so
        // that no reload or redelivery replaces the user's edits.
        if (cursorLoader.getId() == LOADER_INSTANCE) {
            // No matching occurrence means the form falls back to a blank new event.
            if (cursor.moveToFirst()) {
                instance = new Instance(cursor);
                // The event is built from the occurrence, whose series start done uses later.
                event = Event.fromInstance(instance);
                mMode = Mode.EDIT;
                EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createAppView().set("&cd", "event_edit").build());
            } else {
                mMode = Mode.NEW;
                event = new Event();
            }
            getSupportLoaderManager().destroyLoader(cursorLoader.getId());
            initViews();
            populateViews();
        } else if (cursorLoader.getId() == LOADER_EVENT) {
            if (cursor.moveToFirst()) {
                event = new Event(cursor);
                mMode = Mode.EDIT;
                EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createAppView().set("&cd", "event_edit").build());
            } else {
                event = new Event();
                mMode = Mode.NEW;
                EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createAppView().set("&cd", "event_new").build());
                // A DATE extra seeds a new event on the half-hour; the occurrence branch above
                // does not read it.
                if (getIntent().hasExtra(C.Extra.DATE)) {
                    ReadableInstant date = (ReadableInstant) getIntent().getSerializableExtra(C.Extra.DATE);
                    event.setTimeHalfHour(date);
                }
            }
            getSupportLoaderManager().destroyLoader(cursorLoader.getId());
            initViews();
            populateViews();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }
}
