/*
 * Holds the home page payload as a layout type plus its sections.
 */
package com.dranenor.auto.data.models

data class SDUIGetRadioHomePage(
    val layoutType: String,
    val sections: SDUISections
)
