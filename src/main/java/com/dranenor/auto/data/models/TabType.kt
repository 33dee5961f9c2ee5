/*
 * Lists three tab kinds, each keyed by a raw string equal to its name.
 */
package com.dranenor.auto.data.models

enum class TabType(val rawValue: String) {
  HORIZONTAL_TAB("HORIZONTAL_TAB"),
  THUMBNAIL_TAB("THUMBNAIL_TAB"),
  LANDSCAPE_THUMBNAIL_TAB("LANDSCAPE_THUMBNAIL_TAB");

  companion object {
    /**
     * Matches exactly and case-sensitively, so an unknown string returns null instead of throwing.
     */
    fun fromRawValue(rawValue: String): TabType? {
      return entries.find { it.rawValue == rawValue }
    }
  }
}
