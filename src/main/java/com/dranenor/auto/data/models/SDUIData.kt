/*
 * Top-level holder whose only property is the getRadioHomePage payload.
 */
package com.dranenor.auto.data.models

data class SDUIData(
    val getRadioHomePage: SDUIGetRadioHomePage,
)
