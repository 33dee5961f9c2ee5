/*
 * Wraps a list of SDUIButton values in one immutable data class.
 */
package com.dranenor.auto.data.models

data class SDUIPrimaryActions(
  val buttons: List<SDUIButton>
)
