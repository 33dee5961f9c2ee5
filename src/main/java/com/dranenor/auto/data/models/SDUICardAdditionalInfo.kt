/*
 * Wraps the list of metadata entries shown as a card's additional info.
 */
package com.dranenor.auto.data.models

data class SDUICardAdditionalInfo(
    val metadata: List<SDUIMetaData>
)
