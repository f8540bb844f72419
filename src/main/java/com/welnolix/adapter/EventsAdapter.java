/*
 * Shows the events of one selected day, merging instances from CalendarHandler with fixtures
 * stored in the Database into one sorted list. setDate fetches and sorts that list. The overridden
 * notifyDataSetChanged calls setDate again with the same day, so every refresh re-queries, while
 * notifyDataSetChangedSoft only redraws. Database fixtures show their own times with the alarm
 * icon on; calendar instances get clipped times, a recurrence icon, and an alarm icon shown once
 * an asynchronous reminder count arrives. The receiver for that count is tied to its row through
 * the alarm view's tag.
 */
package com.welnolix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnolix.Database;
import com.welnolix.R;
import com.welnolix.handler.CalendarHandler;
import com.welnolix.handler.CountReceiver;
import com.welnolix.object.Fixture;
import com.welnolix.object.Instance;
import com.welnolix.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class EventsAdapter extends BaseAdapter {
    /**
     * Static, so the value set by the most recently constructed adapter is used by all instances.
     */
    private static int defaultIcon;

    public class ViewHolder {
        ImageView iconView;
        TextView dateView;
        TextView locationView;
        TextView titleView;
        ImageView alarmView;
        ImageView repeatsView;
        public Instance instance;
        String format = "HH:mm";

        /**
         * Shows the start and end time, using "..." for a side that lies outside the selected date
         * and "all day" when both do.
         */
        protected void displayTime(long begin, long end) {
            DateTime start = new DateTime(begin);
            DateTime endDate = new DateTime(end);
            String startstr = start.toString(format);
            String endstr = endDate.toString(format);

            // Clipping is measured against the adapter's selected date. For 10 March, an event
            // from 9 March 22:00 to 10 March 01:00 shows "... - 01:00". An event ending exactly at
            // midnight of 11 March is not after that point, so it keeps its end time.
            DateTime startofDay = new LocalDate(date).toDateTimeAtStartOfDay();

            if (start.isBefore(startofDay))
                startstr = "...";

            DateTime next = startofDay.plusDays(1);

            if (endDate.isAfter(next)) {
                endstr = "...";
                if (startstr.equals("..."))
                {
                    dateView.setText(R.string.all_day);
                    return;
                }
            }

            dateView.setText(startstr + " - " + endstr);
        }

        public void populateEventView(Instance i) {
            titleView.setText(i.title);
            locationView.setText(i.location);

            // Remove old
            iconView.setImageResource(0);

            displayTime(i.begin, i.end);

            repeatsView.setVisibility(View.INVISIBLE);

            alarmView.setVisibility(View.INVISIBLE);

            // A result of 0 or below falls back to the default icon tinted opaque grey; otherwise
            // the filter is cleared, because a recycled row may still carry that tint.
            int res = Utils.resourceForIcon(i.icon);
            if (res > 0) {
                iconView.setImageResource(res);
                iconView.setColorFilter(null);
            } else {
                iconView.setImageResource(defaultIcon);
                iconView.setColorFilter(0xff707070);
            }

            if (i.allDay)
                dateView.setText(R.string.all_day);
            else
                displayTime(i.begin, i.end);

            repeatsView.setVisibility(i.isRecurring() ? View.VISIBLE : View.INVISIBLE);
            alarmView.setVisibility(View.INVISIBLE);

            // The alarm icon stays hidden until the count comes back, and it appears for any
            // nonzero count.
            calendarHandler.getReminderCountAsync(i.eventId, new AlarmCountReceiver(alarmView));

        }

        public void populateEventView(Fixture fixture) {
            titleView.setText(fixture.summary);
            locationView.setText(fixture.category);

            int res = fixture.getResourceId(context);
            // The colour filter is reset because the row may have shown a calendar instance with
            // the grey default tint.
            iconView.setImageResource(res);
            iconView.setColorFilter(null);
            dateView.setText(fixture.getStartDate().toString(format) + " - " + fixture.getEndDate().toString(format));
            repeatsView.setVisibility(View.INVISIBLE);
            alarmView.setVisibility(View.VISIBLE);
            // A count still on its way for the row's former event no longer applies.
            alarmView.setTag(null);
        }
    }

    private Context context;
    private LayoutInflater inflater;
    private CalendarHandler calendarHandler;
    private List<Instance> instances;

    private DateTime date;

    public EventsAdapter(Context context) {
        this.context = context;
        calendarHandler = CalendarHandler.getInstance();
        inflater = LayoutInflater.from(context);
        defaultIcon = Utils.resourceForIcon(context.getResources().getInteger(R.integer.default_icon_not_set));
        // Leaves an empty, non-null list, so getCount works before a day is chosen.
        setDate(null);
    }

    public void setDate(DateTime day) {
        date = day;
        if (date == null)
            instances = new ArrayList<Instance>();
        else {
            // Fixtures are appended to the list that getEvents returns, so that list must accept
            // additions; the sort then interleaves both sources by Instance.COMPARATOR.
            instances = calendarHandler.getEvents(date);

            // Fetching events from db.
            List<Fixture> matches = Database.getInstance(context).getEvents(date);
            for(Fixture f : matches) {
                instances.add(new Instance(f));
            }

            Collections.sort(instances, Instance.COMPARATOR);
        }
    }
    
    public DateTime getDate() {
        return date;
    }

    public int getCount() {
        return instances.size();
    }

    public Instance getItem(int i) {
        return instances.get(i);
    }

    public long getItemId(int position) {
        Instance i = getItem(position);
        return i != null ? i.eventId : -1;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder v;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_event, null);
            v = new ViewHolder();
            v.iconView = (ImageView) convertView.findViewById(R.id.icon);
            v.dateView = (TextView) convertView.findViewById(R.id.date_start_till_end);
            v.locationView = (TextView) convertView.findViewById(R.id.location);
            v.titleView = (TextView) convertView.findViewById(R.id.title);
            v.alarmView = (ImageView) convertView.findViewById(R.id.alarm);
            v.repeatsView = (ImageView) convertView.findViewById(R.id.repeats);
            convertView.setTag(v);
        } else {
            v = (ViewHolder) convertView.getTag();
            v.instance = null;
        }
        Instance instance = getItem(position);
        v.instance = instance;

        // Database fixtures are wrapped in an Instance that keeps their Fixture, and a non-null
        // fixture selects the fixture overload.
        if (instance.fixture != null) {
            v.populateEventView(instance.fixture);
        } else {
                v.populateEventView(instance);
        }

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Re-fetches for the current day before notifying, so a plain refresh also reflects new
        // events from both sources.
        setDate(date);
        super.notifyDataSetChanged();
    }

    public void notifyDataSetChangedSoft() {
        super.notifyDataSetChanged();
    }

    public class AlarmCountReceiver implements CountReceiver {
        View view;
        public AlarmCountReceiver(ImageView alarmView) {
            view = alarmView;
            // The row's latest receiver; an earlier one whose row was reused is ignored.
            alarmView.setTag(this);
        }

        public void onReceiveCount(int countresult) {
            // A newer receiver or a fixture bind has replaced the tag, which means the row now
            // shows a different item and this count must be ignored.
            if (view.getTag() != this)
                return;

            int visibility;
            if (countresult == 0)
                visibility = View.INVISIBLE;
            else
                visibility = View.VISIBLE;
            view.setVisibility(visibility);
        }

        public DateTime getDate() {
            return null;
        }
    }

}
