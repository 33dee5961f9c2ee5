/*
 * Holds a single optional url string, null by default.
 */
package com.dranenor.auto.data.models

data class SDUIURL(
    val url: String? = null
)
