/*
 * Builds the JSON body of a user id request. A constructor fills the privacy flag, the tracking
 * flag and a nested ID, and Gson turns the object into compact or pretty-printed text.
 */
package com.cyvinex.s2s.collector.useridrequest;

import com.cyvinex.s2s.collector.OldSui;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * struct of the JSON body of a user id request
 */
public class IDRequestBody {
    @SerializedName("privacy")
    private Privacy privacy;

    @SerializedName("tracking")
    private boolean tracking;

    /**
     * Gson still serializes final instance fields, so every body carries this source and this
     * version.
     */
    @SerializedName("source")
    private final String source = "sensic-sdk-android";

    @SerializedName("version")
    private final String version = "2";

    @SerializedName("id")
    private ID id;

    public IDRequestBody() {
    }

    public IDRequestBody(String instanceID, Boolean opted_in, boolean tracking, String suiAc, OldSui oldSui, String advertisingId, Map<String, String> extId) {
        this.privacy = new Privacy(opted_in);
        this.tracking = tracking;
        this.id = new ID();
        this.id.setInstanceID(instanceID);
        this.id.setAdvertisingId(advertisingId);
        this.id.setSuiAc(suiAc);
        this.id.setOldSuiAc(oldSui);
        this.id.setExtId(extId);
    }

    /**
     * Sets only the instance id. The other ID fields stay null, and Gson's default settings leave
     * them out of the output.
     */
    public IDRequestBody(String instanceID, boolean opted_in, boolean tracking) {
        this.privacy = new Privacy(opted_in);
        this.tracking = tracking;
        this.id = new ID();
        this.id.setInstanceID(instanceID);
    }

    public String toFormattedJSON() {
        return new GsonBuilder().setPrettyPrinting().create().toJson(this);
    }
    public String toJSON() {
        return new Gson().toJson(this);
    }
}
