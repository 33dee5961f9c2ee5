/*
 * Pairs one required header with one required content value, both non-null.
 */
package com.dranenor.auto.data.models

data class SDUISections(
  val header: SDUIHeader,
  val content: SDUIContent
)
