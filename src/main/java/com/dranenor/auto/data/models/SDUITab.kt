/*
 * Holds a tab's text, its type strings, its cards and optional actions; tabType stays a raw
 * string.
 */
package com.dranenor.auto.data.models

data class SDUITab(
  val type: String,
  val id: String,
  val actions: SDUIActions? = null,
  val title: String,
  val description: String,
  val heading: String,
  val tabType: String,
  val cards: List<SDUICard>,
)
