/*
 * Stores progress as an integer percent together with a color string.
 */
package com.dranenor.auto.data.models

data class SDUICardProgress(
    val percent: Int,
    val color: String
)
