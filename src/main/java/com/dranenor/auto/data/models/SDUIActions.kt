/*
 * Holds click handlers as a non-null onClick list; SDUIButton carries it as optional actions.
 */
package com.dranenor.auto.data.models

data class SDUIActions(
    val onClick: List<SDUIOnClick>
)
