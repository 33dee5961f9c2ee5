/*
 * Fetches the radio station's home-page layout, show schedule, current show and show clips over
 * HTTP through one lazily built Retrofit client, passing a full URL on every call. Each fetch runs
 * on the IO dispatcher and turns any exception into null or an empty list. refreshData needs all
 * three of the home page, schedule and current show before handing them to DataUpdater, and
 * startPeriodicUpdates repeats that refresh in a loop.
 */
package com.dranenor.auto.network

import android.content.Context
import com.dranenor.auto.data.DataUpdater
import com.dranenor.auto.data.EnvHelper
import com.dranenor.auto.data.EnvKey
import com.dranenor.auto.data.models.SDUI
import com.dranenor.auto.data.models.Show
import com.dranenor.auto.data.models.ShowClips
import com.dranenor.auto.data.util.loadtestSDUIJson
import com.dranenor.auto.network.http.HttpLogInterceptor
import com.dranenor.auto.network.http.LogLevel
import com.renvolia.BuildConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Built once, on first access; HTTP logging is set to NONE.
 */
private val api: API by lazy{
    val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(HttpLogInterceptor(LogLevel.NONE))
        .build()

    Retrofit.Builder()
        .baseUrl("https://placeholder.com") // Replaced dynamically in API calls
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(API::class.java)
}

/**
 * Getters re-read EnvHelper on every access, so each request uses the current value.
 */
private val queriesBaseUrl: String get() = EnvHelper.getOrDefault(EnvKey.API_QUERIES_BASE_URL, "https://api.broadcaster.example/radio")
private val feedsBaseUrl: String get() = EnvHelper.getOrDefault(EnvKey.API_FEED_BASE_URL, "https://feeds.broadcaster.example/station/feed")

suspend fun getHomePage(): SDUI? = withContext(Dispatchers.IO) {
    try {
        // The region is lowercased, so the default "PERTH" is sent as "perth".
        val brandLoc = EnvHelper.getOrDefault(EnvKey.BRAND_LOCATION, "PERTH").lowercase()
        api.getHomePage("$queriesBaseUrl/home-page?region=$brandLoc&supportsPopUpEvent=true")
    } catch (e: Exception) {
        // Any failure is only printed, so callers see null and cannot tell errors from empty
        // responses.
        e.printStackTrace()
        null
    }
}

suspend fun getCurrentShow(): Show? = withContext(Dispatchers.IO) {
    try {
        api.getCurrentShow("$feedsBaseUrl/currentShow")
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

suspend fun getSchedule(): List<Show> = withContext(Dispatchers.IO) {
    try {
        api.getSchedule("$feedsBaseUrl/schedule")
    } catch (e: Exception) {
        e.printStackTrace()
        emptyList()
    }
}

suspend fun getShowClips(id: String): ShowClips? = withContext(Dispatchers.IO) {
    try {
        api.getShowClips("$feedsBaseUrl/onDemand/$id")
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

suspend fun refreshData(context: Context) {
    // In mock builds the fetched page is still requested but replaced by local test JSON.
    val sdui = getHomePage().let { if(BuildConfig.MOCK_DATA){ loadtestSDUIJson(context)  } else it } ?: return
    val schedule = getSchedule()
    // Returns at the first missing piece, so DataUpdater runs only with all three present.
    if (schedule.isEmpty()) return
    val currentShow = getCurrentShow() ?: return

    val updater = DataUpdater(sdui, schedule, currentShow)
    updater.updateData()
}

fun startPeriodicUpdates(context: Context) {
    CoroutineScope(Dispatchers.IO).launch {
        while (isActive) {
            refreshData(context)
            // The delay starts after the refresh finishes, so runs are 60,000 ms plus the refresh
            // time apart.
            delay(1 * 60 * 1000) // Update every minute
        }
    }
}
