/*
 * Holds one card's fields as a data class; properties defaulted to null may be omitted, while all
 * others must be passed at construction.
 */
package com.dranenor.auto.data.models

data class SDUICard(
    val type: String,
    val id: String,
    val actions: SDUIActions? = null,
    val cardImage: SDUICardImage,
    val description: SDUIDescription,
    val primaryActions: SDUIPrimaryActions,
    val primaryTitle: SDUICardTitleContent,
    val secondaryTitle: SDUICardTitleContent? = null,
    val tertiaryContent: SDUICardTitleContent? = null,
    val additionalInfo: SDUICardAdditionalInfo? = null,
    val progress: SDUICardProgress? = null,
    val title: SDUICardTitle? = null,
)
