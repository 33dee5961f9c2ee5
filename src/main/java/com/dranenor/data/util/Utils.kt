/*
 * Reads bundled JSON raw resources into model objects with Gson and formats durations, time ranges
 * and long text for display. Each loader opens its resource as UTF-8, closes the reader through
 * use, and returns null after printing the error if anything throws. The formatting helpers keep
 * no state and do not depend on each other.
 */
package com.dranenor.data.util

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renvolia.BuildConfig
import com.renvolia.R
import com.dranenor.auto.data.models.Item
import com.dranenor.auto.data.models.SDUI
import java.io.BufferedReader
import java.io.InputStreamReader
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.text.Charsets

fun loadJsonFile(context: Context): List<Item>? {
    try {
        // A build flag chooses between the full data set and the live-only one.
        val jsonResource = if (BuildConfig.ENABLE_ONDEMAND) R.raw.initial_data else R.raw.initial_data_live_only

        val inputStream = context.resources.openRawResource(jsonResource)
        val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
        // The anonymous TypeToken keeps the List<Item> element type, which Gson needs to build
        // Item objects.
        return reader.use { Gson().fromJson(it, object : TypeToken<List<Item>>() {}.type) }
    } catch (e: Exception) {
        println("Error loading JSON file from context : ${e.message}")
        e.printStackTrace()
    }
    return null
}

fun loadtestSDUIJson(context: Context): SDUI? {
    try {
        val inputStream = context.resources.openRawResource(R.raw.test_sdui)
        val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
        return reader.use { Gson().fromJson(it, object : TypeToken<SDUI>() {}.type) }
    } catch (e: Exception) {
        println("Error loading JSON file from context : ${e.message}")
        e.printStackTrace()
    }
    return null
}

fun secondsToHrMin(duration: Double): String {
    val hours = (duration / 3600).toInt()
    // For 3725 seconds this gives 1 hr 2 min, 3600 gives "1 hr" and 59 gives "0 min".
    val minutes = ((duration % 3600) / 60).toInt()

    return if (hours > 0) {
        "$hours hr${if (minutes > 0) " $minutes min" else ""}"
    } else {
        "$minutes min"
    }
}

fun formatTimeRange(startTime: String, endTime: String): String {
    // Both inputs must be zoned ISO date-time text, or parse throws; each time is shown in its own
    // zone.
    val zdt1 = ZonedDateTime.parse(startTime)
    val zdt2 = ZonedDateTime.parse(endTime)
    val formatter1 = DateTimeFormatter.ofPattern("h:mma")
    val formatter2 = DateTimeFormatter.ofPattern("h:mma")
    val start = zdt1.format(formatter1)
    val end = zdt2.format(formatter2)
    return "$start - $end"
}

fun String.truncateWithEllipsis(maxLength: Int = 25): String {
    return if (this.length > maxLength) {
        // The result is maxLength plus three characters long, so a 30-character string becomes 28.
        this.substring(0, maxLength) + "..."
    } else {
        this
    }
}
