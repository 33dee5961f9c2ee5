/*
 * Holds an image's alt text, srcset string and five width-named URLs.
 */
package com.dranenor.auto.data.models

data class SDUIImage(
    val alt: String,
    val srcset: String,
    val w1920: SDUIURL,
    val w1280: SDUIURL,
    val w768: SDUIURL,
    val w480: SDUIURL,
    val w320: SDUIURL
)
