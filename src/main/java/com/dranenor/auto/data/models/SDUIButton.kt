/*
 * Button record in which only type and id are required; actions, text, icon and displayType
 * default to null.
 */
package com.dranenor.auto.data.models

data class SDUIButton(
    val type: String,
    val id: String,
    val actions: SDUIActions? = null,
    val text: String? = null,
    val icon: String? = null,
    val displayType: String? = null
)
