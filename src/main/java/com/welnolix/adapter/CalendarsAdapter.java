/*
 * Lists an array of calendars, each row showing the calendar's display name and a checkbox
 * reflecting its visible flag. It also serves as a spinner adapter whose dropdown rows hide the
 * checkbox and use white text on a dropdown background. Both views inflate the layout id given to
 * the constructor, which must contain title and checkbox views. findPositionOf maps a calendar id
 * back to its index.
 */
package com.welnolix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.welnolix.R;
import com.welnolix.object.Calendar;

public class CalendarsAdapter extends BaseAdapter implements SpinnerAdapter {

	private LayoutInflater inflater;
	private Calendar[] calendars;
	private Context context;
	private int layoutId;
	private boolean hideCheckBox;

	public CalendarsAdapter(Context context, Calendar[] cals, boolean hideCheckBox, int resource) {
		this.context = context;
		this.hideCheckBox = hideCheckBox;
		inflater = LayoutInflater.from(context);
		calendars = cals;
		layoutId = resource;
	}

	@Override
	public int getCount() {
		return calendars.length;
	}

	@Override
	public Calendar getItem(int position) {
		// Out-of-range positions yield null instead of throwing, and getItemId then reports 0.
		if(position >= 0 && position < calendars.length)
			return calendars[position];
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		Calendar cal = getItem(position);
		return (cal != null) ? cal.id : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		if(convertView == null) {
			v = inflater.inflate(layoutId, null);
		} else {
			v = convertView;
		}
		Calendar cal = getItem(position);

		TextView text = (TextView) v.findViewById(R.id.title);
		text.setText(cal.displayName);

		CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);
		checkBox.setChecked(cal.visible);

		// hideCheckBox is fixed for the life of the adapter, so recycled rows never need the
		// checkbox made visible again.
		if (hideCheckBox) {
			checkBox.setVisibility(View.GONE);
		}
		return v;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View v;
		if(convertView == null) {
			v = inflater.inflate(layoutId, null);
		} else {
			v = convertView;
		}

		v.setBackgroundResource(R.drawable.spinner_dropdown);

		Calendar cal = getItem(position);

		TextView text = (TextView) v.findViewById(R.id.title);
		text.setText(cal.displayName);
		text.setTextColor(Color.WHITE);

		CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);
		checkBox.setVisibility(View.GONE);

		return v;
	}

	public int findPositionOf(long calendarId) {
		int position = 0;
        for (Calendar calendar: calendars) {
            if(calendar.id == calendarId) return position;
            position++;
        }
        // An unknown id also yields 0, the same result as a match on the first calendar, so a
        // spinner falls back to its first entry.
        return 0;
	}

}
