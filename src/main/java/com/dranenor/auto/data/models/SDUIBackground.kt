/*
 * Wraps exactly one required SDUIBackgroundImage, so a background cannot exist without one.
 */
package com.dranenor.auto.data.models

data class SDUIBackground(
    val image: SDUIBackgroundImage
)
