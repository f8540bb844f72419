/*
 * Request body that registers a device with its id and a width and a height.
 */
package com.welnolix.object;

import com.google.gson.annotations.SerializedName;

/**
 * Gson serialises this as {"Device": {"id": uuid, "width": w, "height": h}}.
 */
public class WelnolixRegistration {

    @SerializedName("Device")
    public Device device = new Device();

    /**
     * Values go in as given, and Gson writes primitive ints even when they are zero, so a width of
     * 0 is sent as 0.
     */
    public WelnolixRegistration(String uuid, int width, int height) {
        device.id = uuid;
        device.width = width;
        device.height = height;
    }

    public class Device {
        public String id;
        public int width;
        public int height;
    }
}
