/*
 * Groups a list of tabs under a component type string.
 */
package com.dranenor.auto.data.models

data class SDUIContent(
    val componentType: String,
    val tabs: List<SDUITab>
)
