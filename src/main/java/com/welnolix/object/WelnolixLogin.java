/*
 * Request body that carries a single code under the Device key.
 */
package com.welnolix.object;

import com.google.gson.annotations.SerializedName;

/**
 * Gson serialises this as {"Device": {"code": code}}.
 */
public class WelnolixLogin {

    @SerializedName("Device")
    public Device device = new Device();

    public WelnolixLogin(String code) {
        // The code is stored as given, null included.
        device.code = code;
    }

    public class Device {
        public String code;
    }
}
