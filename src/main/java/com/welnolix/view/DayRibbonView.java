/*
 * Renders one day cell as two centred lines of text. The background depends on the selected and
 * today flags, and the colours and drawable come from static fields of DaysAdapter, so every cell
 * shares them.
 */
package com.welnolix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.welnolix.adapter.DaysAdapter;
import com.welnolix.util.Utils;

import org.joda.time.DateTime;

/**
 * One day of the day ribbon: its two-letter name over its day of month, on DaysAdapter's badge
 * when selected, in the accent colour when it is today.
 */
public class DayRibbonView extends TextView {

    public DayRibbonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    @SuppressWarnings("deprecation")
    public void setDay(DateTime day, boolean isToday, boolean isSelected) {
        // For example, a Monday the 7th in an English locale shows "Mo" over "7".
        setText(Utils.twoLetterDayName(getContext(), day.dayOfWeek()) + "\n" + day.getDayOfMonth());
        setTextColor(DaysAdapter.sTextColor);
        // Selection wins over today: a selected today gets the badge, not the accent colour.
        if (isSelected) {
            // The single-argument drawable setter is the deprecated one, which is why the warning
            // is suppressed.
            setBackgroundDrawable(DaysAdapter.sBadgeDrawable);
        } else if (isToday) {
            setBackgroundColor(DaysAdapter.sAccentColor);
        } else {
            setBackgroundColor(DaysAdapter.sBgColor);
        }
    }
}
