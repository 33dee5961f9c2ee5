/*
 * Wraps a metadata list; a card uses it for its primary, secondary and tertiary titles.
 */
package com.dranenor.auto.data.models

data class SDUICardTitleContent(
    val metadata: List<SDUIMetaData>,
)
