/*
 * Declares suspending Retrofit GET calls, each taking its full request URL from the caller through
 * @Url, and returns the response body as an SDUI page, show clips, a schedule list or one show.
 */
package com.dranenor.auto.network

import com.dranenor.auto.data.models.SDUI
import com.dranenor.auto.data.models.Show
import com.dranenor.auto.data.models.ShowClips

import retrofit2.http.GET
import retrofit2.http.Url

interface API {
    // 1. Home Page
    @GET
    suspend fun getHomePage(@Url url: String): SDUI

    // 2. Show Clips
    @GET
    suspend fun getShowClips(@Url url: String): ShowClips

    // 3. Live Schedule
    @GET
    suspend fun getSchedule(@Url url: String): List<Show>

    // 4. Current Show
    @GET
    suspend fun getCurrentShow(@Url url: String): Show
}
