package com.dranenor.auto.data.models

data class SDUIDescription(
    val text: String? = null
)
