/*
 * Stand-in for the datetimepicker library's time picker view (not served by any registry): the
 * framework TimePicker.
 */
package com.android.datetimepicker.time;

import android.content.Context;
import android.widget.TimePicker;

public class RadialPickerLayout extends TimePicker {

    public RadialPickerLayout(Context context) {
        super(context);
    }
}
