/*
 * Holds a header component's type, its background and its element list.
 */
package com.dranenor.auto.data.models

data class SDUIHeader(
    val componentType: String,
    val background: SDUIBackground,
    val elements: List<SDUIElement>
)
