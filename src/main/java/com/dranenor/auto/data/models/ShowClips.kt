/*
 * Groups clip lists for one programme; each list defaults to empty but can be null.
 */
package com.dranenor.auto.data.models

data class ShowClips(
    val highlights: List<Clip>? = emptyList(),
    val fullShows: List<Clip>? = emptyList(),
    val minis: List<Clip>? = emptyList(),
    val programmeId: String = "",
)
