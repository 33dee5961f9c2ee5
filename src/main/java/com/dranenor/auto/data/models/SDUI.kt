/*
 * Top-level wrapper whose only property is a non-null SDUIData payload.
 */
package com.dranenor.auto.data.models

data class SDUI(
    val data: SDUIData
)
