/*
 * Holds a metadata entry; type, id, displayType and text are required, the rest default to null.
 */
package com.dranenor.auto.data.models

data class SDUIMetaData(
    val type: String,
    val id: String,
    val actions: SDUIActions? = null,
    val displayType: String,
    val text: String,
    val icon: String? = null,
    val highlightColor: String? = null,
)
