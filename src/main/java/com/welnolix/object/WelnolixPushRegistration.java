/*
 * Request body that hands the backend this device's push registration id.
 */
package com.welnolix.object;

import com.google.gson.annotations.SerializedName;

/**
 * Gson serialises this as {"Device": {"push_regid": regId}}.
 */
public class WelnolixPushRegistration {

    @SerializedName("Device")
    public Device device = new Device();

    public WelnolixPushRegistration(String regId) {
        device.regId = regId;
    }

    public class Device {
        /**
         * The JSON key differs from the field name, so renaming the field does not change what is
         * sent.
         */
        @SerializedName("push_regid")
        public String regId;
    }
}
