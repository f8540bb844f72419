/*
 * Turns an epoch-millisecond timestamp into a localized "time ago" label, using the string
 * resource "ago" filled with a plural quantity string for the chosen unit.
 */
package nl.privavan;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Generic date and time functions and classes.
 */
public class DateTime {

    /**
     * Change date to a textual value indicating how old it is.
     */
    public static String getRelativeTextualTime(Context c,
            long time) {
        // Exactly one branch below assigns this, so each path returns a formatted label.
        String ret;
        
        long currTime = System.currentTimeMillis();
        
        // A timestamp later than the current clock is shown with a count of 1 in the seconds
        // plural, so no negative count reaches the plural lookup.
        if (time > currTime) {
            ret = c.getString(R.string.ago, c.getResources().getQuantityString(R.plurals.seconds, 1, 1));
        } else {
            long diff = currTime - time;
            // Each unit count is the whole elapsed span truncated to that unit, not a remainder;
            // 90 minutes gives days 0, hours 1 and minutes 90, and the hours branch then reports
            // 1.
            int days = (int) (diff / DateUtils.DAY_IN_MILLIS);
            int hours = (int) (diff / DateUtils.HOUR_IN_MILLIS);
            int minutes = (int) (diff / DateUtils.MINUTE_IN_MILLIS);
            int seconds = (int) (diff / DateUtils.SECOND_IN_MILLIS);
            
            // The largest unit with a count of at least 1 is used.
            if (days >= 1) {
                ret = c.getString(R.string.ago,
                        c.getResources().getQuantityString(R.plurals.days, days, days));
            } else if (hours >= 1) {
                ret = c.getString(R.string.ago,
                        c.getResources().getQuantityString(R.plurals.hours, hours, hours));
            } else if (minutes >= 1) {
                ret = c.getString(R.string.ago,
                        c.getResources().getQuantityString(R.plurals.minutes, minutes, minutes));
            } else {
                // Less than one second of difference gives a count of 0 here.
                ret = c.getString(R.string.ago,
                        c.getResources().getQuantityString(R.plurals.seconds, seconds, seconds));
            }
        }
        
        return ret;
    }
}
