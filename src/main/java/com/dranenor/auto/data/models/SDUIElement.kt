/*
 * Describes one UI element; only type and id are required, and every other field defaults to null.
 */
package com.dranenor.auto.data.models

data class SDUIElement(
    val type: String,
    val id: String,
    val actions: SDUIActions? = null,
    val text: String? = null,
    val metadata: List<SDUIMetaData>? = null,
    val buttons: List<SDUIButton>? = null
)
