package com.welnolix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welnolix.R;
import com.welnolix.object.Fixture;
import com.welnolix.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Upcoming fixtures are a list of items where each item
 * is either a month header or a fixture.
 */
public class FixtureAdapter extends BaseAdapter {
    private static final DateTimeFormatter DAY_WRITER = DateTimeFormat.forPattern("d MMM");
    private static final DateTimeFormatter TIME_WRITER = DateTimeFormat.shortTime();
    private static final DateTimeFormatter HEADER_MONTH_WRITER = DateTimeFormat.forPattern("MMMM");
    private static final DateTimeFormatter HEADER_DAY_WRITER = DateTimeFormat.forPattern("EEEE dd MMMM");

    private Context context;
    List<ViewItem> items = new ArrayList<>();
    private LayoutInflater inflater;
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    /**
     * Builds the flat item list. A month header goes in front of the first fixture and in front of
     * every fixture whose month number differs from the one before it, so the input must already
     * be in start-date order. An empty list gives no items.
     */
    public FixtureAdapter(List<Fixture> listFixtures, Context context) {
        this.context = context;

        // -1 never equals a month of year (1 to 12), so the first fixture always gets a header.
        int month = -1;
        for (Fixture f:listFixtures) {
            DateTime date = f.getStartDate();

            if (date.getMonthOfYear() != month) {
                items.add(new HeaderItem(date));
                month = date.getMonthOfYear();
            }

            items.add(new FixtureItem(f));
        }
        inflater = LayoutInflater.from(context);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ViewItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns null at header positions.
     */
    public Fixture getFixture(int position) {
        return getItem(position).getFixture();
    }

    @Override
    public long getItemId(int position) {
        // Fixtures give their own id. Every header gives -1, so ids are not unique across the
        // list.
        return getItem(position).getId();
    }

    /**
     * Return the item type: 0 if this item is an event;
     * 1 if this item is a header
     * @param position the item
     * @return the item type
     * @see #getViewTypeCount()
     */
    @Override
    public int getItemViewType(int position) {
        // Must stay below getViewTypeCount(). The ListView only passes a recycled view back to
        // rows of the same type, so header rows never receive fixture rows and fixture rows never
        // receive headers.
        return getItem(position).isHeader() ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType() can return (0 and 1).
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).getView(convertView, parent);
    }

    /**
     * Interface implemented by event and header items
     * providing the same method, getView()
     */
    private interface ViewItem {
        public boolean isHeader();

        public int getId();

        public Fixture getFixture();

        public View getView(View convertView, ViewGroup parent);
    }

    /**
     * View holder to maintains a reference to the views
     * so they can be repopulated without re-inflating (e.g. as
     * can happen during scrolling).
     */
    public class FixtureViewHolder {
        public TextView summary;
        public TextView time;
        public TextView weekDay;
        public TextView dayOfMonth;
        public TextView category;
        public CheckBox checkBox;

        public void populateEventView(Fixture f) {
            summary.setText(f.summary);
            category.setText(f.category);
            // As in BroadcastAdapter, the listener is set after the check, so a rebind reports no
            // toggle; the tag is the fixture id that the listener reads.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(f.isVisible);
            checkBox.setTag(f.id);
            checkBox.setOnCheckedChangeListener(onCheckedChangeListener);

            DateTime startDate = f.getStartDate();

            // For example, the day reads "7 Mar", and the time uses the locale's short time style.
            weekDay.setText(Utils.twoLetterDayName(context, startDate.dayOfWeek()));
            dayOfMonth.setText(startDate.toString(DAY_WRITER));
            time.setText(startDate.toString(TIME_WRITER));
        }
    }

    /**
     * Represents a single event row in the list
     */
    private class FixtureItem implements ViewItem {
        private Fixture fixture;

        FixtureItem(Fixture f) {
            fixture = f;
        }

        @Override
        public boolean isHeader() {
            return false;
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            FixtureViewHolder holder;

            // Check if there is a view to be reused; if not,
            // inflate the next available one from the layout
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_fixture, parent, false);
                holder = new FixtureViewHolder();
                holder.weekDay = (TextView)convertView.findViewById(R.id.date_weekday);
                holder.dayOfMonth = (TextView)convertView.findViewById(R.id.date_dayofmonth);
                holder.time = (TextView)convertView.findViewById(R.id.date_time);
                holder.category = (TextView)convertView.findViewById(R.id.category);
                holder.summary = (TextView)convertView.findViewById(R.id.summary);
                holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkbox);
                convertView.setTag(holder);
            } else {
                // The tag was set when this row was inflated. A recycled view here is always a
                // fixture row because of the view types.
                holder = (FixtureViewHolder) convertView.getTag();
            }

            holder.populateEventView(fixture);

            return convertView;
        }

        @Override
        public int getId() {
            return fixture.id;
        }

        @Override
        public Fixture getFixture() {
            return fixture;
        }
    }

    /**
     * Represents a month header in the event list
     */
    public class HeaderItem implements ViewItem {
        private String title;

        HeaderItem(DateTime date) {
            // Holds the month name only, without the year, for example "March".
            title = date.toString(HEADER_MONTH_WRITER);
        }

        @Override
        public boolean isHeader() {
            return true;
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_month_header, parent, false);
            }
            ((TextView)convertView).setText(title);
            return convertView;
        }

        @Override
        public int getId() {
            return -1;
        }

        @Override
        public Fixture getFixture() {
            return null;
        }
    }

}
