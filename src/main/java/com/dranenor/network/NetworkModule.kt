/*
 * Fetches the home-page layout, the schedule and the current show from two Retrofit clients, then
 * passes all three to DataUpdater; startPeriodicUpdates repeats this every minute. Each get
 * function builds a new client, runs on the IO dispatcher and turns any exception into null, so
 * refreshData treats null as failure.
 */
package com.dranenor.network

import android.content.Context
import com.dranenor.auto.data.DataUpdater
import com.dranenor.auto.data.models.SDUI
import com.dranenor.auto.data.models.Show
import com.dranenor.auto.data.models.ShowClips
import com.dranenor.data.util.loadtestSDUIJson
import com.renvolia.BuildConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

private const val API_URL = "https://api.radio-backend.example/radio/"
private const val RADIO_API_URL = "https://feed.radio-backend.example/station/feed/"

fun provideApi(): API {
    return Retrofit.Builder()
        .baseUrl(API_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(API::class.java)
}

fun provideRadioApi(): RadioAPI {
    return Retrofit.Builder()
        .baseUrl(RADIO_API_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(RadioAPI::class.java)
}

suspend fun getHomePage(region: String): SDUI? = withContext(Dispatchers.IO) {
    try {
        provideApi().getHomePage(region)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

suspend fun getCurrentShow(): Show? = withContext(Dispatchers.IO) {
    try {
        provideRadioApi().getCurrentShow()
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

suspend fun getSchedule(): List<Show>? = withContext(Dispatchers.IO) {
    try {
        provideRadioApi().getSchedule()
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

suspend fun getShowClips(id: String): ShowClips? = withContext(Dispatchers.IO) {
    try {
        provideRadioApi().getShowClips(id)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

suspend fun refreshData(context: Context) {
    // The network request still runs in mock builds, and its result is then replaced by the
    // bundled test layout.
    var data = getHomePage("PERTH".lowercase())
    if (BuildConfig.MOCK_DATA) {
        data = loadtestSDUIJson(context)
    }
    if (data == null) {
        return
    }
    // Requests run one after another, and a null from any of them ends the refresh before
    // DataUpdater is created.
    val schedule = getSchedule() ?: return
    val currentShow = getCurrentShow() ?: return

    val dataUpdater = DataUpdater(data, schedule, currentShow)
    dataUpdater.updateData()
}

fun startPeriodicUpdates(context: Context) {
    // The scope is not kept anywhere, so nothing here cancels the loop, and each call starts its
    // own loop.
    val scope = CoroutineScope(Dispatchers.IO)
    scope.launch {
        while (isActive) {
            refreshData(context)
            // The wait starts after a refresh finishes, so refreshes start one minute plus the
            // refresh time apart.
            delay(60_000)
        }
    }
}
