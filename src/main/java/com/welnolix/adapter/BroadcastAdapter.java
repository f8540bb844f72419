/*
 * Turns a list of fixtures into a flat list of rows in which a day header comes before each run of
 * fixtures that share a day of month. Every row is a ViewItem that inflates and fills its own
 * view, and the adapter only forwards position lookups to it. Fixture rows show the time span,
 * category, summary and icon, plus a checkbox bound to the fixture's visibility. Checkbox changes
 * go to the listener passed to setOnCheckedChangeListener. Header titles are fixed when the
 * adapter is built and do not change afterwards.
 */
package com.welnolix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnolix.R;
import com.welnolix.object.Fixture;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class BroadcastAdapter extends BaseAdapter {

    private final static DateTimeFormatter DAY_WRITER = DateTimeFormat.forPattern("d MMM");
    private final static DateTimeFormatter TIME_WRITER = DateTimeFormat.shortTime();
    private final static DateTimeFormatter HEADER_DAY_WRITER = DateTimeFormat.forPattern("EEEE dd MMMM");

    /**
     * Caches a fixture row's child views in the row's tag, so recycled rows skip findViewById.
     */
    public class FixtureViewHolder {
        public TextView time;
        public TextView category;
        public TextView summary;
        public CheckBox checkBox;
        public ImageView icon;

        public void populateEventView(Fixture fixture) {
            summary.setText(fixture.summary);
            category.setText(fixture.category);
            DateTime startDate = fixture.getStartDate();
            time.setText(startDate.toString(TIME_WRITER) + " - " + fixture.getEndDate().toString(TIME_WRITER));
            // The listener is detached first so that setChecked on a recycled row does not report
            // a change for the fixture tagged on it earlier; the new tag then tells the listener
            // which fixture was toggled.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(fixture.isVisible);
            checkBox.setTag(fixture);
            checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
            // Looks up the drawable named icon_ followed by the fixture's icon value;
            // getIdentifier returns 0 when no such drawable exists.
            int iconId = context.getResources().getIdentifier("icon_" + fixture.calendar_icon , "drawable", context.getPackageName());
            icon.setImageResource(iconId);
        }
    }

    private interface ViewItem {
        boolean isHeader();
        View getView(View convertView, ViewGroup parent);
        int getId();
        Fixture getFixture();
    }

    public class HeaderItem implements ViewItem {
        private String title;

        HeaderItem(DateTime date) {
            // Compares start-of-day values, so a fixture at 23:00 today still gets the today
            // title; any date other than today or tomorrow uses the weekday, day and month
            // pattern.
            if (date.withTimeAtStartOfDay().equals(DateTime.now().withTimeAtStartOfDay())) {
                title = context.getString(R.string.today);
            } else if (date.withTimeAtStartOfDay().equals(DateTime.now().plusDays(1).withTimeAtStartOfDay())) {
                title = context.getString(R.string.tomorrow);
            } else {
                title = date.toString(HEADER_DAY_WRITER);
            }
        }

        public boolean isHeader() {
            return true;
        }

        public View getView(View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.row_month_header, parent, false);
            ((TextView) convertView).setText(title);
            return convertView;
        }

        public int getId() {
            // Headers have no fixture, so getItemId reports -1 for them.
            return -1;
        }

        @Override
        public Fixture getFixture() {
            return null;
        }
    }

    private class FixtureItem implements ViewItem {
        private Fixture fixture;

        FixtureItem(Fixture f) {
            this.fixture = f;
        }

        public boolean isHeader() {
            return false;
        }
        public View getView(View convertView, ViewGroup parent) {
            FixtureViewHolder v;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_broadcast, parent, false);
                v = new FixtureViewHolder();
                v.time = (TextView) convertView.findViewById(R.id.date_time);
                v.category = (TextView) convertView.findViewById(R.id.category);
                v.summary = (TextView) convertView.findViewById(R.id.summary);
                v.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                v.icon = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(v);
            } else {
                v = (FixtureViewHolder) convertView.getTag();
            }
            v.populateEventView(fixture);
            return convertView;
        }
        public int getId() {
            return fixture.id;
        }
        public Fixture getFixture() {
            return fixture;
        }
    }

    List<ViewItem> items;
    private LayoutInflater inflater;
    private Context context;
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    public BroadcastAdapter(List<Fixture> fixtures, Context context) {
        items = new ArrayList<ViewItem>();
        // Set before the loop because HeaderItem reads context for its title strings; the inflater
        // is needed only later, in getView.
        this.context = context;
        // -1 never equals a day of month, so the first fixture always gets a header; after that, a
        // header appears only when the day of month changes from the previous fixture, which
        // groups correctly only when fixtures arrive in start order.
        int day = -1;
        for(Fixture f : fixtures) {
            DateTime date = f.getStartDate();
            if (date.getDayOfMonth() != day) {
                items.add(new HeaderItem(date));
                day = date.getDayOfMonth();
            }
            items.add(new FixtureItem(f));
        }
        inflater = LayoutInflater.from(context);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        // The listener is stored and attached on each bind, so rows bound before this call keep
        // the old listener until they are bound again.
        this.onCheckedChangeListener = listener;
    }

    public int getCount() {
        return items.size();
    }

    public ViewItem getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // With two view types the list only hands back convert views of the same type, which keeps
        // the TextView cast in HeaderItem and the holder tag in FixtureItem valid.
        return getItem(position).isHeader() ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).getView(convertView, parent);
    }

}
