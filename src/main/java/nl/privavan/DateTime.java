package nl.privavan;

import android.content.Context;

import java.util.Calendar;

/**
 * Generic date and time functions and classes.
 */
public class DateTime {

    /**
     * Change date to a textual value indicating how old it is.
     */
    public static String getRelativeTextualTime(Context c,
            long time) {
        // Timestamps later than now are reported as one second ago, never as a future time.
        String ret;
        
        long currTime = System.currentTimeMillis();
        
        if (time > currTime) {
            ret = c.getString(R.string.ago, c.getResources().getQuantityString(R.plurals.seconds, 1, 1));
        } else {
            long diff = currTime - time;
            Calendar d = Calendar.getInstance();
            d.setTimeInMillis(diff);
            
            // Each unit is used only when its field exceeds 1, so a field of exactly 1 falls
            // through to the next smaller unit.
            if (d.get(Calendar.DAY_OF_YEAR) > 1) {
                // The count is passed twice: once to choose the plural form and once as the format
                // argument.
                ret = c.getString(R.string.ago,
                        c.getResources().getQuantityString(R.plurals.days,
                                d.get(Calendar.DAY_OF_YEAR), d.get(Calendar.DAY_OF_YEAR)));
            } else if (d.get(Calendar.HOUR_OF_DAY) > 1) {
                ret = c.getString(R.string.ago,
                        c.getResources().getQuantityString(R.plurals.hours,
                                d.get(Calendar.HOUR_OF_DAY), d.get(Calendar.HOUR_OF_DAY)));
            } else if (d.get(Calendar.MINUTE) > 1) {
                ret = c.getString(R.string.ago,
                        c.getResources().getQuantityString(R.plurals.minutes,
                                d.get(Calendar.MINUTE), d.get(Calendar.MINUTE)));
            } else {
                ret = c.getString(R.string.ago,
                        c.getResources().getQuantityString(R.plurals.seconds,
                                d.get(Calendar.SECOND), d.get(Calendar.SECOND)));
            }
        }
        
        return ret;
    }
}
