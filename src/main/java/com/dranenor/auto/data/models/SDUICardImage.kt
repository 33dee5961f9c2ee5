/*
 * Pairs a default image with a webp image, plus optional actions.
 */
package com.dranenor.auto.data.models

data class SDUICardImage(
    val type: String,
    val id: String,
    val actions: SDUIActions? = null,
    val default: SDUIImage,
    val webp: SDUIImage,
)
