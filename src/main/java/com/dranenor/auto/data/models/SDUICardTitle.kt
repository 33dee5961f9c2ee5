/*
 * Holds a card title's text together with its logo string.
 */
package com.dranenor.auto.data.models

data class SDUICardTitle(
    val text: String,
    val logo: String
)
