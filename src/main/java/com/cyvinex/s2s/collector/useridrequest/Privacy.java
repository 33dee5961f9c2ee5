package com.cyvinex.s2s.collector.useridrequest;

import com.google.gson.annotations.SerializedName;

/**
 * struct of JSON privacy object, e.g.: privacy: {...}
 */
public class Privacy {
    @SerializedName("providedOptin")
    private Boolean providedOptin;

    public Privacy() {
    }

    public Privacy(Boolean providedOptin) {
        this.providedOptin = providedOptin;
    }
}
