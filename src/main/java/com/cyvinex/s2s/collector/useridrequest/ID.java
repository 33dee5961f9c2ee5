/*
 * Holds the identifiers nested under the "id" key of a user id request. IDRequestBody fills it
 * through the setters, and Gson writes each field under its annotated JSON name.
 */
package com.cyvinex.s2s.collector.useridrequest;

import com.cyvinex.s2s.collector.OldSui;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * struct of JSON id object, e.g.: id: {...}
 * - represents a given subset of the id
 */
public class ID {
    @SerializedName("instanceid")
    private String instanceID;

    @SerializedName("ai")
    private String advertisingId;

    /**
     * Extra identifiers, written to JSON as an object that maps string keys to string values.
     */
    @SerializedName("external")
    private Map<String, String> extId;

    @SerializedName("sui_ac")
    private String suiAc;

    @SerializedName("sui_old_ac")
    private OldSui oldSuiAc;

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public void setExtId(Map<String, String> extId) {
        this.extId = extId;
    }

    public void setInstanceID(String instanceID) {
        this.instanceID = instanceID;
    }

    public void setOldSuiAc(OldSui oldSui) {
        this.oldSuiAc = oldSui;
    }

    public void setSuiAc(String suiAc) {
        this.suiAc = suiAc;
    }
}
