/*
 * Holds a click action; only actionType is required, and each other field defaults to null.
 */
package com.dranenor.auto.data.models

data class SDUIOnClick(
    val actionType: String,
    val schema: String? = null,
    val showId: String? = null,
    val clip: Clip? = null,
    val streamUrl: String? = null,
    val location: SDUILocation? = null
)
