/*
 * Shows one month as a grid with a title and six week-number labels, and marks the days that have
 * calendar events. create stores the month start in the arguments, and onCreate reads it back.
 * onAttach supplies the context and, under AgendaMonthActivity, the row heights that onCreateView
 * passes to the adapter. Each onResume queries the calendar instances for the six grid weeks on a
 * background thread, expands each instance into the days it covers, and posts that day list to the
 * adapter on the grid's thread. A tap opens the day view and a long press opens event creation,
 * and both close the host activity.
 */
package com.welnolix.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.welnolix.C;
import com.welnolix.Debug;
import com.welnolix.R;
import com.welnolix.activity.AddEventActivity;
import com.welnolix.activity.AgendaDayActivity;
import com.welnolix.activity.AgendaMonthActivity;
import com.welnolix.adapter.AgendaMonthViewAdapter;
import com.welnolix.object.Calendar;
import com.welnolix.object.Instance;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.format.DateTimeFormat;

public class MonthViewFragment extends Fragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private DateTime startOfMonth;
    private GridView monthGrid;
    private TextView monthDateView;
    private TextView weekNum1;
    private TextView weekNum2;
    private TextView weekNum3;
    private TextView weekNum4;
    private TextView weekNum5;
    private TextView weekNum6;
    private AgendaMonthViewAdapter adapter;
    private int[] itemHeights;
    private Context context;

    /**
     * The date travels through the arguments so it is restored when the system recreates the
     * fragment.
     */
    public static MonthViewFragment create(DateTime startOfMonth) {
        MonthViewFragment fragment = new MonthViewFragment();

        Bundle args = new Bundle();
        args.putSerializable(C.Extra.DATE, startOfMonth);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            startOfMonth = (DateTime) args.getSerializable(C.Extra.DATE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;

        // With any other host, itemHeights stays null and the adapter gets null.
        if (activity instanceof AgendaMonthActivity) {
            itemHeights = ((AgendaMonthActivity) activity).getItemHeights();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate( R.layout.agenda_month_grid, null );

        // Without a context the grid, title and week labels stay unbound and monthGrid stays null,
        // which onResume's post check relies on.
        if (context != null) {
            adapter = new AgendaMonthViewAdapter(context, startOfMonth, itemHeights);

            monthGrid = (GridView) v.findViewById(R.id.monthgrid);
            monthGrid.setAdapter(adapter);
            monthGrid.setOnItemClickListener(this);
            monthGrid.setOnItemLongClickListener(this);

            monthDateView = (TextView) v.findViewById(R.id.monthdate);
            monthDateView.setText(startOfMonth.toString("MMMM yyyy", Locale.getDefault()));

            weekNum1 = (TextView) v.findViewById(R.id.weeknum1);
            weekNum2 = (TextView) v.findViewById(R.id.weeknum2);
            weekNum3 = (TextView) v.findViewById(R.id.weeknum3);
            weekNum4 = (TextView) v.findViewById(R.id.weeknum4);
            weekNum5 = (TextView) v.findViewById(R.id.weeknum5);
            weekNum6 = (TextView) v.findViewById(R.id.weeknum6);

            // Week numbers are taken per row so they wrap correctly at the turn of the year
            int startOfMonthWeek = startOfMonth.getWeekOfWeekyear();
            weekNum1.setText("" + startOfMonthWeek);
            weekNum2.setText("" + startOfMonth.plusWeeks(1).getWeekOfWeekyear());
            weekNum3.setText("" + startOfMonth.plusWeeks(2).getWeekOfWeekyear());
            weekNum4.setText("" + startOfMonth.plusWeeks(3).getWeekOfWeekyear());
            weekNum5.setText("" + startOfMonth.plusWeeks(4).getWeekOfWeekyear());
            weekNum6.setText("" + startOfMonth.plusWeeks(5).getWeekOfWeekyear());
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Collect the days that have events in a background thread, through the resolver taken
        // now: the fragment may be detached before the thread queries
        final ContentResolver resolver = getActivity().getContentResolver();
        // The resolver is taken on the main thread before the thread starts. The thread reads
        // startOfMonth and monthGrid from the fragment.
        new Thread(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();

                // The grid starts on the Monday of the week that holds the first of the month. If
                // the month starts on a Wednesday, the grid begins two days earlier, in the
                // previous month.
                DateTime firstDayOfGrid = startOfMonth.withDayOfWeek(1);// Monday
                long firstDayOfGridJulian = DateTimeUtils.toJulianDayNumber(firstDayOfGrid.getMillis());

                // The by-day URI takes a start and an end Julian day number. The end is 42 days
                // later, six rows of seven, so the query covers every cell in the grid.
                Uri uri = Instance.getByDayUri().buildUpon()
                        .appendPath(String.valueOf(firstDayOfGridJulian))
                        .appendPath(String.valueOf(firstDayOfGridJulian + 42))
                        .build();

                // DISTINCT on the day column collapses duplicate rows, and the selection comes
                // from Calendar.filterString(). Columns 0 and 1 are never read: the loop uses
                // begin, end and allDay at indexes 2 to 4.
                Cursor cursor = resolver.query(uri,
                        new String[]{"DISTINCT date(begin/1000, 'unixepoch') AS day",
                                "date(end/1000, 'unixepoch') AS day_end",
                                "begin",
                                "end",
                                "allDay"}, Calendar.filterString(), null, null);

                String day;
                final ArrayList<String> days = new ArrayList<String>();
                if (cursor.moveToFirst()) {
                    DateTime beginDateTime = new DateTime();
                    DateTime endDateTime = new DateTime();
                    do {
                        // Both DateTimes are reused through withMillis, so every row is read in
                        // the default time zone.
                        beginDateTime = beginDateTime.withMillis(cursor.getLong(2));
                        endDateTime = endDateTime.withMillis(cursor.getLong(3));

                        // Pretend multi-day events are multiple single-day events
                        do {
                            // The begin day is always added, and the loop then adds each next day
                            // that still starts before end. An all-day event from midnight of day
                            // 1 to midnight of day 3 adds day 1 and day 2, then stops. The
                            // contains check keeps each day only once.
                            day = beginDateTime.toString("yyyy-MM-dd");
                            beginDateTime = beginDateTime.plusDays(1);
                            if (!days.contains(day)) {
                                days.add(day);
                            }
                        } while (beginDateTime.isBefore(endDateTime));

                        // Timed events also mark their end day. All-day
                        // events end at midnight after their last day, so their end day is
                        // skipped.
                        if (cursor.getInt(4) == 0) {
                            // A timed event from 22:00 on day 1 to 01:00 on day 2 leaves the loop
                            // after day 1, because day 2 at 22:00 is not before the end. This step
                            // then adds day 2.
                            day = endDateTime.toString("yyyy-MM-dd");
                            if (!days.contains(day)) {
                                days.add(day);
                            }
                        }
                    } while (cursor.moveToNext());
                } else {
                    Debug.print("No instances found");
                }

                cursor.close();

                Debug.print("Calculating counts took " + (System.currentTimeMillis() - startTime) + "ms for " +
                        DateTimeFormat.shortDate().print(startOfMonth));

                // The adapter must be updated on the UI thread, so the list is posted through the
                // grid. If no view was created, the result is dropped.
                if (monthGrid != null) {
                    monthGrid.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setDaysWithEventsList(days);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Start new activity with clicked date
        DateTime date = adapter.getItem(position);

        // The date of the tapped cell is passed as an extra, and AgendaDayActivity opens on that
        // day.
        Intent calOpenDateIntent = new Intent(getActivity(), AgendaDayActivity.class);
        calOpenDateIntent.putExtra(C.Extra.DATE, date);
        startActivity(calOpenDateIntent);

        // Close current activity
        getActivity().finish();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long id) {
        DateTime date = adapter.getItem(position);
        Intent intent = new Intent(getActivity(), AddEventActivity.class);
        intent.putExtra(C.Extra.DATE, date);

        startActivity(intent);

        // Close the agenda activity
        getActivity().finish();

        // Returning true consumes the long press, so onItemClick does not also fire for the same
        // touch.
        return true;
    }
}
