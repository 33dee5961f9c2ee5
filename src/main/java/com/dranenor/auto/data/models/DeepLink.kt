/*
 * Link targets for Android and iOS, each with a backup link; every field defaults to null.
 */
package com.dranenor.auto.data.models

data class DeepLink(
    val title: String? = null,
    val androidLink: String? = null,
    val iosLink: String? = null,
    val androidBackupLink: String? = null,
    val iosBackupLink: String? = null
)
