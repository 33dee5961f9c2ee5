/*
 * Loads bundled JSON raw resources into model objects with Gson and offers formatting helpers for
 * durations, time ranges and long text. Both loaders open a raw resource as UTF-8, parse it
 * through a TypeToken, close the reader with use, and return null after printing any exception.
 * The formatters hold no state.
 */
package com.dranenor.auto.data.util

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dranenor.auto.data.models.Item
import com.dranenor.auto.data.models.SDUI
import com.renvolia.BuildConfig
import com.renvolia.R

import java.io.BufferedReader
import java.io.InputStreamReader
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

fun loadJsonFile(context: Context): List<Item>? {
    val enableOnDemand = BuildConfig.ENABLE_ONDEMAND
    return try {
        // Live-only builds ship a reduced initial data set
        val resourceId = if (enableOnDemand) R.raw.initial_data else R.raw.initial_data_live_only

        val inputStream = context.resources.openRawResource(resourceId)
        val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
        reader.use {
            val gson = Gson()
            // The anonymous TypeToken subclass keeps the List<Item> element type, so Gson builds
            // Item objects rather than generic maps.
            val type = object : TypeToken<List<Item>>() {}.type
            gson.fromJson<List<Item>>(reader, type)
        }
    } catch (e: Exception) {
        println("Error loading JSON file from context : ${e.message}")
        e.printStackTrace()
        // Null stands for any failure to open or parse, so callers must handle it.
        null
    }
}

fun loadtestSDUIJson(context: Context): SDUI? {
    return try {
        val inputStream = context.resources.openRawResource(R.raw.test_sdui)
        val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
        reader.use {
            val gson = Gson()
            val type = object : TypeToken<SDUI>() {}.type
            gson.fromJson<SDUI>(reader, type)
        }
    } catch (e: Exception) {
        println("Error loading JSON file from context : ${e.message}")
        e.printStackTrace()
        null
    }
}

/**
 * Fractions are dropped: 5400.0 gives 1 hr and 30 min, so "1 hr 30 min"; 3600.0 gives "1 hr"; 59.0
 * gives "0 min".
 */
fun secondsToHrMin(duration: Double): String {
    val hours = (duration / 3600).toInt() // Get whole hours part
    val minutes = ((duration % 3600) / 60).toInt() // Get minutes part from remainder

    return if (hours > 0) {
        val minutesPart = if (minutes > 0) " $minutes min" else ""
        "$hours hr$minutesPart"
    } else {
        "$minutes min" // Always show minutes if less than 1 hour
    }
}
fun String.formatTimeRange(endTime: String): String {
    // Both strings must be ISO zoned date-times or parse throws; each time is printed in its own
    // zone, e.g. "9:05AM - 10:00AM".
    val start = ZonedDateTime.parse(this)
    val end = ZonedDateTime.parse(endTime)
    val formatter = DateTimeFormatter.ofPattern("h:mma")

    return "${start.format(formatter)} - ${end.format(formatter)}"
}

fun String.truncateWithEllipsis(maxLength: Int = 25): String {
    // A cut string is maxLength plus 3 characters long: "abcdef" with maxLength 2 becomes "ab...".
    return if (this.length > maxLength) {
        this.substring(0, maxLength) + "..."
    } else {
        this
    }
}
