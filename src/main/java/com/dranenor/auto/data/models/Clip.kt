/*
 * Gson model of one audio clip; the audio URL is also read from the JSON field audioURL, and the
 * timing and link fields may be null.
 */
package com.dranenor.auto.data.models

import com.google.gson.annotations.SerializedName

data class Clip(
    @SerializedName(value = "audioUrl", alternate = ["audioURL"]) val audioUrl: String,
    val duration: Double,
    val id: String,
    val title: String,
    val image: String,
    var description: String? = null,
    var startTime: String?,
    var endTime: String?,
    var deepLink: DeepLink?,
)
