/*
 * Clip categories with a lookup key and a display label; suffix prefixes the key with an
 * underscore, for example "_minis".
 */
package com.dranenor.auto.data.models

enum class ClipType(val key: String, val displayName: String) {
    HIGHLIGHTS("highlights", "Highlights"),
    FULLSHOWS("fullshows", "Full Shows"),
    MINIS("minis", "Minis");

    val suffix: String get() = "_${key}"

    companion object {
        val suffixes: List<String> get() = values().map { it.suffix }
    }
}
