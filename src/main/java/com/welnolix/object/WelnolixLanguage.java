/*
 * Request body that reports the device's language to the backend through Gson.
 */
package com.welnolix.object;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * Gson serialises this as {"Device": {"language": code}}, the device's language.
 */
public class WelnolixLanguage {

    @SerializedName("Device")
    public Device device = new Device();

    public class Device {
        /**
         * Read once, when the object is built, as a lowercase code such as "en".
         */
        public String language = Locale.getDefault().getLanguage();
    }
}
