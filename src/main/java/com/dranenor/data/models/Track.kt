/*
 * Immutable track record whose title, description and artwork may be null.
 */
package com.dranenor.data.models

data class Track(
    val id: String,
    val title: String?,
    val description: String?,
    val artwork: String?,
    val isLiveStream: Boolean = false
)
