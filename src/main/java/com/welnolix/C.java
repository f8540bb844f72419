/*
 * Holds the app's shared constants and the values read from resources at startup. init copies
 * integers, colours, booleans and strings from resources into static fields of C, Const and API,
 * so those fields keep their written defaults until init runs. API builds server request URLs with
 * String.format and appends the extension identifier loaded by init to most of them. Const also
 * carries cache-name formats, timer intervals, an icon marker pattern and in-app billing keys and
 * codes. Request, Extra, Preference and Broadcast name the request codes, intent extra keys,
 * preference keys and broadcast actions shared across the app.
 */
package com.welnolix;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Constants used across application.
 */
public class C {
    /**
     * Follows the generated build flag, so it is false in a release build like the one BuildConfig
     * describes.
     */
    public final static boolean DEBUG = BuildConfig.DEBUG;
   
    /**
     * Stays false until init reads the resource. SUBSCRIPTION_ID is set only when this turns true,
     * and stays null otherwise.
     */
    public static boolean SUBSCRIPTIONS_ENABLED = false;
    public static String SUBSCRIPTION_ID;

    public final static String CALENDAR_PROVIDER_BASE_URI = "content://com.android.calendar/";
    /**
     * Zero until init loads it from the default_match_icon integer resource.
     */
    public static int DEFAULT_MATCH_ICON;

    /**
     * Red holds only until init replaces it with the accentColor resource.
     */
    public static int ACCENT_COLOR = Color.RED;

    /**
     * Loads the resource-configured values.
     */
    public static void init(Context context) {
        // API.init runs first so the URL helpers have the extension identifier. Before it runs,
        // String.format writes the text null into that slot.
        API.init(context.getResources());
        DEFAULT_MATCH_ICON = context.getResources().getInteger(R.integer.default_match_icon);
        ACCENT_COLOR = context.getResources().getColor(R.color.accentColor);
        // These overwrite the Const defaults, so the values written in Const apply only if init is
        // never called.
        Const.DEFAULT_INSTRUCTIONS_SHOWN = context.getResources().getBoolean(R.bool.default_instructions_shown);
        Const.DEFAULT_LOGGED_IN = context.getResources().getBoolean(R.bool.default_logged_in);
        Const.MAX_HISTORY_IN_DAYS = context.getResources().getInteger(R.integer.max_history);
        SUBSCRIPTIONS_ENABLED = context.getResources().getBoolean(R.bool.subscriptions_enabled);
        if(SUBSCRIPTIONS_ENABLED){
            SUBSCRIPTION_ID = context.getResources().getString(R.string.in_app_subscription_product_id);
        }
    }

    /**
     * Internal constants.
     */
    public final static class Const {
        public static boolean DEFAULT_INSTRUCTIONS_SHOWN = true;
        public static boolean DEFAULT_LOGGED_IN = true;
        public static int MAX_HISTORY_IN_DAYS = 6;
        /**
         * Cache-name formats: String.format(CACHE_DIR_NAME, 3) gives fc-3, and
         * String.format(CACHE_FILE_NAME, 5, "a", "b") gives 5-a-b.jpg. The explicit positions 1$,
         * 2$ and 3$ fix which argument fills which slot.
         */
        public final static String CACHE_DIR_NAME = "fc-%d";
        public final static String CACHE_FILE_NAME = "%1$d-%2$s-%3$s.jpg";
        public final static String PORTRAIT = "portrait";
        public final static String LANDSCAPE = "landscape";
        /**
         * Intervals are in milliseconds: 1000 × 60 × 20 is 1,200,000, or 20 minutes. The long
         * suffix makes the whole product long arithmetic.
         */
        public final static long WALLPAPER_ROTATION_INTERVAL = 1000L * 60 * 20;
        /**
         * Multiplied as int and widened afterwards, which is fine because 3,600,000 is far below
         * the int limit.
         */
        public final static long WALLPAPER_ROTATION_INTERVAL_HOUR = 60 * 60 * 1000;
        /**
         * Both are 1000 × 60 × 30, which is 1,800,000 ms, or 30 minutes.
         */
        public final static long SUBSCRIPTIONS_UPDATE_INTERVAL = 1000L * 60 * 30;
        public final static long EXTENSIONS_UPDATE_INTERVAL = 1000L * 60 * 30;
        /**
         * Marker text holding an icon number; the pattern finds it (on its own line at the end of
         * a line, optionally preceded by a newline) so it can be read back or stripped out.
         */
        public final static String WOWCAL_ICON_TEXT = "#wowcal-icon-%d.png";
        /**
         * (?m) lets $ match at the end of every line, and group 1 captures the digits. The
         * optional leading newline means that stripping a match also removes the line break before
         * it. For text ending in a newline and #wowcal-icon-12.png, group 1 is 12, and replacing
         * the match with nothing leaves only the preceding text.
         */
        private final static Pattern WOWCAL_ICON_PATTERN = Pattern.compile("(?m)\\n?#wowcal-icon-(\\d+).png$");
        /**
         * One Matcher is created over an empty string, so it finds nothing until it is reset with
         * real input. As a static field it is shared by every caller.
         */
        public final static Matcher WOWCAL_ICON_MATCHER = WOWCAL_ICON_PATTERN.matcher("");

        /**
         * In-app billing constants.
         */
        public final static int BILLING_API_VERSION = 3;
        /**
         * The action used to bind to the Google Play in-app billing service.
         */
        public final static String BILLING_INTENT_ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";

        /**
         * Product type strings passed to the billing service; PRODUCT_TYPE below holds the same
         * subs value.
         */
        public final static String BILLING_PRODUCT_TYPE_INAPP = "inapp";
        public final static String BILLING_PRODUCT_TYPE_SUBSCRIPTION = "subs";

        public final static int BILLING_RESPONSE_RESULT_OK = 0; // Success
        public final static int BILLING_RESPONSE_RESULT_USER_CANCELED = 1; // User pressed back or canceled a dialog
        public final static int BILLING_RESPONSE_RESULT_RESULT_SERVICE_UNAVAILABLE = 2; // Network connection is down
        public final static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3; // Billing API version is not supported for the type requested
        public final static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4; // Requested product is not available for purchase
        public final static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5; // Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Google Play, or does not have the necessary permissions in its manifest
        public final static int BILLING_RESPONSE_RESULT_ERROR = 6; // Fatal error during the API action
        public final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7; // Failure to purchase since item is already owned
        public final static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8; // Failure to consume since item is not owned

        /**
         * Bundle keys for billing requests and responses; they must match the service's key names
         * exactly.
         */
        public final static String BILLING_KEY_RESPONSE_CODE = "RESPONSE_CODE";
        public final static String BILLING_KEY_DETAILS_LIST ="DETAILS_LIST";
        public final static String BILLING_KEY_BUY_INTENT = "BUY_INTENT";
        public final static String BILLING_KEY_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
        public final static String BILLING_KEY_INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
        public final static String BILLING_KEY_INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
        public final static String BILLING_KEY_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
        public final static String BILLING_KEY_INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
        public final static String BILLING_KEY_INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

        public final static String BILLING_KEY_ITEM_ID_LIST = "ITEM_ID_LIST";

        public final static long NOTIFICATION_OFFSET = 5 * 60 * 1000; // delay notifications by 5 minutes

        public final static String PRODUCT_TYPE = "subs";
    }

    /**
     * Used when using startActivityForResult() to identify a particular request and obtain the results properly.
     */
    public class Request {
        /**
         * Used to add a new event.
         */
        public final static int ADD_EVENT = 1;

        /**
         * Used to edit an existing event.
         */
        public final static int EDIT_EVENT = 2;

        /**
         * Used when selecting an icon for an existing event.
         */
        public final static int ICON = 3;

        /**
         * Request codes only need to differ from one another so that onActivityResult can tell
         * results apart.
         */
        public final static int ATTENDEE = 4;
    }

    /**
     * Used as keys for putting/getting extras to/from Intent objects.
     */
    public class Extra {

        /**
         * Sender and receiver look up extras by these exact strings, so changing a value changes
         * the key at both ends.
         */
        public final static String INSTANCE_ID = "instance_id";
        public final static String EVENT_ID = "event_id";
        public final static String IS_RECURRING = "is_recurring";
        public final static String BEGIN = "begin";
        public final static String END = "end";
        public final static String EVENT = "event";
        public final static String FIXTURE = "fixture";
        public final static String ID = "id";
        public final static String DATE = "DATE";
        public final static String ICON_NUMBER = "icon";
        public final static String GCM_EXTRA_MESSAGE = "message";
        public final static String START_WITH_WALLPAPER = "start_with_wallpaper";
        public final static String FORCE_UPDATE = "force_update";
    }

    /**
     * SharedPreference keys.
     */
    public class Preference {
        /**
         * Saved values are found only under these exact strings, so changing one loses what was
         * stored before. Some stored keys, such as logged_id and wallpapers_NU, differ from their
         * constant names, so go by the string.
         */
        public final static String PREFERENCE_NAME = "welnolix_prefs";
        public final static String WALLPAPER_INDEX = "wallpaper_index";
        public final static String NEXT_WALLPAPER_ROTATION = "next_rotation";
        public final static String PROGRAMS_INSTRUCTIONS_SHOWN = "program_instructions_shown";
        public final static String LOGGED_IN = "logged_id";
        public final static String RECENT_ICONS = "recent_icons";
        public final static String SUBSCRIPTIONS_NEXT_UPDATE = "wallpapers_NU";
        public final static String EXTENSIONS_NEXT_UPDATE = "extensions_NU";
        public final static String HISTORY_UPDATED = "history_updated";
        public static final String APP_VERSION = "appVersion";
        public static final String GCM_REG_ID = "registration_id";
        public static final String KEY_UUID = "uuid";
        public final static String COLOR_CODE = "color_code";

    }

    /**
     * Used for starting and handling broadcasts.
     */
    public class Broadcast {
        /**
         * Occurs when the calendar has been updated.  Listeners will typically need to refresh their displays.
         */
        public final static String CALENDAR_CHANGED = "CALENDAR_CHANGED";

        /**
         * Occurs when all wallpapers have finished loading.  Listeners will typically need to load a
         * new one from the cache.
         */
        public final static String WALLPAPERS_LOADED = "WALLPAPERS_LOADED";
        /**
         * Broadcast indicating that the previous wallpaper has been loaded
         */
        public final static String HISTORIC_WALLPAPER_LOADED = "HISTORIC_WALLPAPER_LOADED";
        /**
         * Occurs when extensions have finished loading.
         */
        public final static String EXTENSIONS_LOADED = "EXTENSIONS_LOADED";
    }

    /**
     * Calendar server API endpoints.
     */
    public static class API {

        /**
         * Every endpoint is built by concatenating onto BASE, so all of them share its host and
         * version path.
         */
        public static final String BASE = "https://www.calendar-service.example/v03/";
        public static final String ADD_DEVICE = BASE + "devices/add.json";
        /**
         * The placeholders in these private templates are filled by String.format in the public
         * getters below, which are the only way to reach them.
         */
        private static final String GET_SUBSCRIPTIONS = BASE + "devices/get_subscriptions/%s/%s.json";
        /**
         * %d takes Const.MAX_HISTORY_IN_DAYS, and %tF takes a long millisecond timestamp, printed
         * as year-month-day in the default time zone.
         */
        private static final String GET_HISTORY = BASE + "wallpapers/history/%d/%tF/%s/%s.json";
        private static final String SET_LANGUAGE = BASE + "devices/set_language/%s.json";
        private static final String ADD_SUBSCRIPTION = BASE + "subscriptions/add/%s/%s.json";
        private static final String REMOVE_SUBSCRIPTION = BASE + "subscriptions/remove/%s/%s/%s.json";
        private static final String SHARE = BASE + "share/%d/%s";
        private static final String LOG = BASE + "logs/track/%s.json";
        private static final String GET_EVENTS = BASE + "extensions/get_events/%s/%s.json";
        private static final String GET_EXTENSIONS = BASE + "extensions/get_list/%s/%s.json";
        private static final String LOGIN = BASE + "devices/login/%s/%s.json";
        private static final String POST_REGISTRATION_ID = BASE + "devices/set_push_regid/%s/%s.json";
        /**
         * Null until init runs; every getter that uses it would then format the word null into the
         * URL.
         */
        private static String EXTENSION_IDENTIFIER;

        /**
         * The extension id fills the first slot and the stored identifier the second.
         */
        public static String getSubscriptionsCall(String extension_id){
            return String.format(API.GET_SUBSCRIPTIONS, extension_id, EXTENSION_IDENTIFIER);
        }
        /**
         * LOG and SET_LANGUAGE take only the uuid and do not append the extension identifier.
         */
        public static String getLogCall(String uuid){
            return String.format(LOG, uuid);
        }
        public static String getLanguageCall(String uuid){
            return String.format(SET_LANGUAGE,uuid);
        }
        /**
         * gallery fills the %d slot, which is why it is an int.
         */
        public static String getShareLink(int gallery){
            return String.format(SHARE, gallery, EXTENSION_IDENTIFIER);
        }
        public static String getEventsCall(String last_update){
            return String.format(GET_EVENTS,last_update,EXTENSION_IDENTIFIER);
        }
        public static String getExtensions(String last_update){
            return String.format(GET_EXTENSIONS,last_update,EXTENSION_IDENTIFIER);
        }
        public static String getLoginCall(String uuid){
            return String.format(LOGIN,uuid,EXTENSION_IDENTIFIER);
        }
        public static String getAddSubscription(String extension_id){
            return String.format(ADD_SUBSCRIPTION, extension_id, EXTENSION_IDENTIFIER);
        }
        /**
         * Arguments are passed in the order subscription_id, extension_id, identifier, filling the
         * three %s placeholders of REMOVE_SUBSCRIPTION left to right.
         */
        public static String getRemoveSubscription(String extension_id, String subscription_id){
            return String.format(REMOVE_SUBSCRIPTION, subscription_id, extension_id, EXTENSION_IDENTIFIER);
        }
        public static String postRegistrationId(String reg_id){
            return String.format(POST_REGISTRATION_ID, reg_id, EXTENSION_IDENTIFIER);
        }
        /**
         * With the default of 6 days, the path segments are 6, then the timestamp's date, the uuid
         * and the identifier.
         */
        public static String getHistory(String uuid, long timestamp) {
            return String.format(GET_HISTORY, Const.MAX_HISTORY_IN_DAYS, timestamp, uuid, EXTENSION_IDENTIFIER);
        }
        /**
         * Called from C.init; reads the extensionIdentifier string resource once and keeps it for
         * every later URL.
         */
        public static void init(Resources res){
            EXTENSION_IDENTIFIER = res.getString(R.string.extensionIdentifier);
        }
        public static String getExtensionIdentifier(){
            return EXTENSION_IDENTIFIER;
        }
    }
}
