/*
 * Supplies the 42 cells of a six-by-seven month grid, each cell a TextView showing a day number.
 * getItemId turns a cell position into a day index. getItem then shifts startOfMonth by that index
 * minus the weekday offset, so the leading and trailing cells fall in the neighbouring months.
 * getView styles each cell by whether it is today, in this month or outside it. It adds a dot
 * below the number when the day has events in the Database or appears in the list passed to
 * setDaysWithEventsList.
 */
package com.welnolix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnolix.App;
import com.welnolix.Database;
import com.welnolix.R;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AgendaMonthViewAdapter extends BaseAdapter {

	private final DateTime startOfMonth;
	private Context context;
	private LayoutInflater inflater;
	private long todayMillis;
	private DateTimeFormatter dateTimeFormatter;
	private ArrayList<String> daysWithEventsList;
	private int firstDayOffset;
	/**
	 * Indexed by position / 6, which runs from 0 to 6, so at least seven heights are needed; a
	 * height is applied only when a cell is first inflated, so recycled cells keep the height they
	 * were created with.
	 */
	private int[] itemHeights;

	public AgendaMonthViewAdapter(Context context, DateTime startOfMonth, int[] itemHeights) {
		this.context = context;
		this.startOfMonth = startOfMonth;
		this.itemHeights = itemHeights;
		this.inflater = LayoutInflater.from(context);
		// Joda weekdays run from Monday=1 to Sunday=7, so a month starting on a Wednesday gives an
		// offset of 2 and the grid begins on the Monday two days earlier.
		firstDayOffset = startOfMonth.getDayOfWeek() - 1;
		todayMillis = DateTime.now().withTimeAtStartOfDay().getMillis();
		dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
	}
	
	@Override
	public int getCount() {
		return 42;
	}

	@Override
	public DateTime getItem(int position) {
		DateTime date = new DateTime(startOfMonth);
		int day = (int) getItemId(position) - firstDayOffset;
		return date.plusDays(day);
	}

	// Positions run column by column (6 rows per column); this maps them to a day index.
	@Override
	public long getItemId(int position) {
		// Position 8 gives (8 % 6) * 7 + 8 / 6 = 14 + 1 = 15, so it shows day index 15 before the
		// offset is subtracted.
		int horizontalPos = (position % 6) * 7;
		return horizontalPos + (position / 6);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.date_grid_item, null);
			int height = itemHeights[position / 6];
			convertView.setMinimumHeight(height);
		}

		DateTime date = getItem(position);
		String day = dateTimeFormatter.print(date);
		// This is an exact millisecond match, so startOfMonth must sit at the start of a day for
		// today's cell to be recognised.
		boolean today = date.getMillis() == todayMillis;
		boolean thisMonth = date.getMonthOfYear() == startOfMonth.getMonthOfYear() && date.getYear() == startOfMonth.getYear();

		GradientDrawable dotResource = (GradientDrawable) context.getResources().getDrawable(R.drawable.month_grid_dot);
		dotResource.setColor(App.getColorcode());
		TextView text = (TextView) convertView;

		if(today) {
			text.setBackgroundColor(App.getColorcode());
			text.setTextColor(Color.WHITE);
			dotResource = (GradientDrawable) context.getResources().getDrawable(R.drawable.month_grid_dot_other);
		} else if (thisMonth){
			text.setBackgroundColor(Color.argb(200, 255, 255, 255));
			text.setTextColor(Color.BLACK);
		} else {		
			text.setBackgroundColor(Color.TRANSPARENT);
			text.setTextColor(Color.WHITE);
			dotResource = (GradientDrawable) context.getResources().getDrawable(R.drawable.month_grid_dot_other);
		}

		// The list holds yyyy-MM-dd strings that match the day formatted above; when the list is
		// null, only the database count decides whether the dot appears.
		if(Database.getInstance(context).getEventCount(date) <= 0 && (daysWithEventsList == null || !daysWithEventsList.contains(day))) {
			text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else {
			text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, dotResource);
		}
		text.setText(date.toString("d", Locale.getDefault()));

		return convertView;
	}

	public void setDaysWithEventsList(ArrayList<String> list) {
		this.daysWithEventsList = list;
		notifyDataSetChanged();
	}

}
