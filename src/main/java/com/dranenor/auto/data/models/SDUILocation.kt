/*
 * Holds a target location as a location type and a show id.
 */
package com.dranenor.auto.data.models

data class SDUILocation(
    val locationType: String,
    val showId: String
)
