/*
 * Edits one Reminder through two spinners whose selected positions are the reminder's timeIndex
 * and typeIndex. The spinners are found and filled in onFinishInflate. So setDataObject and
 * getDataObject work only on a view inflated from a layout that contains both spinners.
 */
package com.welnolix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.welnolix.R;
import com.welnolix.object.Reminder;

import java.util.ArrayList;
import java.util.List;

/**
 * A reminder row of the event editor: when (Reminder.TIMES) and how (Reminder.TYPES), and a
 * remove button.
 */
public class ReminderView extends LinearLayout {

    private Spinner time;
    private Spinner type;
    private Reminder reminder;

    public ReminderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        List<String> minutes = new ArrayList<String>();
        for (Integer m : Reminder.TIMES) {
            // Each label uses the plural form for m, with m as its value, so the label list lines
            // up with Reminder.TIMES position by position.
            minutes.add(getResources().getQuantityString(R.plurals.minutes, m, m));
        }
        time = (Spinner) findViewById(R.id.reminder_time);
        time.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, minutes));
        type = (Spinner) findViewById(R.id.reminder_type);
        type.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, Reminder.TYPES));
    }

    public void setDataObject(Reminder reminder) {
        this.reminder = reminder;
        // The stored indices are used directly as positions in the TIMES and TYPES lists.
        time.setSelection(reminder.timeIndex);
        type.setSelection(reminder.typeIndex);
    }

    public Reminder getDataObject() {
        // Writes the current choices back into the same Reminder object that was given to
        // setDataObject and returns it. Before that call, reminder is null.
        reminder.timeIndex = time.getSelectedItemPosition();
        reminder.typeIndex = type.getSelectedItemPosition();
        return reminder;
    }
}
