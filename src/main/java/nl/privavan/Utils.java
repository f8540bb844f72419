/*
 * Static helpers shared across apps: string-to-number parsing that falls back to a default instead
 * of throwing, checks that an intent resolves to an activity, and dp-to-pixel conversion.
 */
package nl.privavan;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Utilities to be used in all apps.
 */
public class Utils {
    
    
    /**
     * Returns defaultValue for a null or non-numeric string, because Integer.parseInt reports both
     * with NumberFormatException, which is caught and printed.
     */
    public static int getInt(String str, int defaultValue) {
        int val = defaultValue;

        try {
            val = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return val;
    }
    
    public static int getInt(String str) {
        return getInt(str, 0);
    }
    
    /**
     * Only NumberFormatException is caught, so a null string makes Double.parseDouble throw
     * NullPointerException to the caller rather than returning the default.
     */
    public static double getDouble(String str, double defaultValue) {
        double val = defaultValue;

        try {
            val = Double.parseDouble(str);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return val;
    }
    
    public static double getDouble(String str) {
        return getDouble(str, 0.0);
    }
    
    /**
     * Like getInt but for long values; "abc" or null returns defaultValue.
     */
    public static long getLng(String str, long defaultValue) {
        long val = defaultValue;

        try {
            val = Long.parseLong(str);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return val;
    }
    
    public static long getLng(String str) {
        return getLng(str, 0);
    }
    
    /**
     * The fallback is fixed at 0f; as with getDouble, a null string makes Float.parseFloat throw
     * NullPointerException, which is not caught.
     */
    public static float getFloat(String str) {
        float fl = 0f;

        try {
            fl = Float.parseFloat(str);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return fl;
    }
    
    /**
     * Check if an Intent is available in the current Android installation.
     * 
     * @return true if intent with specified action is available
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        // MATCH_DEFAULT_ONLY limits the result to activities that accept the default category, the
        // same ones an implicit startActivity can reach.
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
      }

    
    /**
     * Check if an Intent is available in the current Android installation.
     * 
     * @return true if intent is available
     */
    public static boolean isIntentAvailable(Context context, Intent i) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(i,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
      }
    
    
    /**
     * Change dp to pixels depending on density.
     */
    public static int getPixels(Context context, int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel; 3 dp at density 1.5 gives
        // 4.5 + 0.5 = 5.0, so 5 px.
        return (int) (dp * scale + 0.5f);
    }
}
