/*
 * Feeds a long list of days centred on today: 1460 positions covering 730 days before today up to
 * 729 days after. getItemId converts a position to a day offset and getItem converts that offset
 * to a date. getView passes the date to a DayRibbonView along with whether it is today or the
 * selected day. The badge drawable and colours are static, so each new adapter overwrites the
 * values that every instance sees.
 */
package com.welnolix.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welnolix.App;
import com.welnolix.R;
import com.welnolix.handler.CalendarHandler;
import com.welnolix.util.Utils;
import com.welnolix.view.DayRibbonView;

import org.joda.time.DateTime;

public class DaysAdapter extends BaseAdapter {
    /**
     * Position 730 is today; position 0 is 730 days back and position 1459 is 729 days ahead.
     */
    public static final int DATE_WINDOW = 365*2;

    public static LayerDrawable sBadgeDrawable;
    public static int sAccentColor;
    public static int sBgColor;
    public static int sTextColor;
    private Context context;
    private DateTime selectedDate;
    private LayoutInflater inflater;
    private CalendarHandler calendarHandler;
    private int itemHeight;

    public DaysAdapter(Context context) {
        this.context = context;
        sBgColor = context.getResources().getColor(R.color.transparent_black);
        sAccentColor = App.getColorcode();
        sTextColor = context.getResources().getColor(R.color.white);

        inflater = LayoutInflater.from(context);
        calendarHandler = CalendarHandler.getInstance();
        sBadgeDrawable = (LayerDrawable) context.getResources().getDrawable(R.drawable.day_badge_bg);
        fixBadgeAccentColor();
    }

    private void fixBadgeAccentColor() {
        // mutate gives this drawable its own state, so recolouring the badge does not change other
        // drawables loaded from the same resource. The last layer must be a GradientDrawable with
        // the id accent for the replacement to land on it.
        sBadgeDrawable = (LayerDrawable) sBadgeDrawable.mutate();
        int badgeIndex = sBadgeDrawable.getNumberOfLayers() - 1;
        GradientDrawable badge = (GradientDrawable) sBadgeDrawable.getDrawable(badgeIndex);
        GradientDrawable newBadge = (GradientDrawable) badge.mutate();
        newBadge.setColor(sAccentColor);
        sBadgeDrawable.setDrawableByLayerId(R.id.accent, newBadge);
    }
    
    public void setSelectedDate(DateTime day) {
        this.selectedDate = day == null ? null : day.withTimeAtStartOfDay();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return DATE_WINDOW+DATE_WINDOW;
    }

    @Override
    public DateTime getItem(int position) {
        // Computed from the current time on every call, so after midnight the same position maps
        // to the next day.
        return DateTime.now().withTimeAtStartOfDay().plusDays((int) getItemId(position));
    }

    @Override
    public long getItemId(int position) {
        return position-DATE_WINDOW;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DateTime day = getItem(position);
        if(convertView == null)
            convertView = inflater.inflate(R.layout.row_date_list, null);

        DayRibbonView dayView = (DayRibbonView)convertView;
        boolean isToday = getItemId(position) == 0;
        dayView.setDay(day, isToday, selectedDate!=null && Utils.isSameDay(day, selectedDate));
        // Applied on every bind, so setItemHeight also reaches recycled rows; until setItemHeight
        // is called the height is 0.
        convertView.setMinimumHeight(itemHeight);
        return convertView;
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
        notifyDataSetChanged();
    }

    public int getItemHeight() {
        return itemHeight;
    }

}
