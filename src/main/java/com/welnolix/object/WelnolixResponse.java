/*
 * Maps the server's JSON reply for Gson. The header carries the success state and error details;
 * the body holds extensions, events, device subscriptions and wallpaper history. The static
 * helpers accept a null response and treat any missing level as failure or as an empty string, so
 * callers need no null checks of their own. Fields marked with SerializedName follow those JSON
 * keys, and the rest match by field name.
 */
package com.welnolix.object;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WelnolixResponse {
    public Header header;
    public Body body;

    /**
     * Reads only the first subscription's extension. Returns null when the body, device,
     * subscription list or that extension is missing, or the list is empty.
     */
    public List<Wallpaper> getWallpapers() {
        if (body != null && body.device != null && body.device.subscriptions != null && !body.device.subscriptions.isEmpty() && body.device.subscriptions.get(0).extension != null)
            return body.device.subscriptions.get(0).extension.wallpapers;
        return null;
    }

    public static boolean isSuccess(WelnolixResponse instance) {
        // Success requires the exact value success, compared case-sensitively; a null instance,
        // header or response gives false.
        return instance != null && instance.header != null && instance.header.response != null && instance.header.response.equals("success");
    }

    public static String getErrorMessage(WelnolixResponse instance) {
        // Returns an empty string instead of null when any level is missing.
        return instance != null && instance.header != null && instance.header.error_msg != null ? instance.header.error_msg : "";
    }

    public static String getErrorCode(WelnolixResponse instance) {
        // Uses the same empty-string fallback as getErrorMessage.
        return instance != null && instance.header != null && instance.header.error_code != null ? instance.header.error_code : "";
    }

    public static final class Header {
        public String response;
        public String error_code;
        public String error_msg;
    }

    public static final class Body {
        @SerializedName("Extension")
        public List<Extension> extensions;
        /**
         * ExtensionEvent entries are read straight into Fixture fields by name, so their keys must
         * match names such as dtstart and calendar_icon.
         */
        @SerializedName("ExtensionEvent")
        public List<Fixture> events;
        @SerializedName("Device")
        public Device device;
        public int  logged_in;
        public History history;
    }

    /**
     * These history wallpapers are separate from the subscription wallpapers that getWallpapers
     * returns.
     */
    public static final class History
    {
        public String  date;
        public int     limit;
        @SerializedName("Wallpaper")
        public List<Wallpaper> wallpapers;
    }

    public static final class Device
    {
        public String id;

        @SerializedName("Subscription")
        public List<Subscription> subscriptions;
    }

    public static final class Subscription
    {
        public String id;
        public String device_id;
        public String extension_id;
        public String subscriptiondate;
        @SerializedName("Extension")
        public Extension extension;
    }

    public static final class Extension
    {
        public int     action;
        public String  calendar_icon;
        public String  description;
        public String  highlight_id;
        public String  id;
        public int     is_subscribed;
        public String  logo_id;
        public int     order;
        public int     premium;
        public String  price_id;
        public String  suggested;
        public String  thumbnail;
        public String  title;
        /**
         * This list is what getWallpapers returns for the first subscription.
         */
        @SerializedName("Wallpaper")
        public List<Wallpaper> wallpapers;
    }
}
