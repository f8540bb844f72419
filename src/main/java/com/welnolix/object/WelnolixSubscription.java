/*
 * Builds a request body for one extension id, which Gson writes as a Subscription object holding
 * extension_id.
 */
package com.welnolix.object;

import com.google.gson.annotations.SerializedName;

public class WelnolixSubscription {

    @SerializedName("Subscription")
    public Extension extension = new Extension();

    public WelnolixSubscription(String id)
    {
        extension.extensionId = id;
    }

    public class Extension
    {
        @SerializedName("extension_id")
        public String extensionId;
    }
}
