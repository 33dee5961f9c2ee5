/*
 * Declares three GET endpoints resolved against the station feed base URL set in provideRadioApi,
 * with Gson converting each response into its model type.
 */
package com.dranenor.network

import com.dranenor.auto.data.models.Show
import com.dranenor.auto.data.models.ShowClips
import retrofit2.http.GET
import retrofit2.http.Path

interface RadioAPI {
    @GET("currentShow")
    suspend fun getCurrentShow(): Show

    @GET("schedule")
    suspend fun getSchedule(): List<Show>

    @GET("onDemand/{id}")
    suspend fun getShowClips(@Path("id") id: String): ShowClips
}
