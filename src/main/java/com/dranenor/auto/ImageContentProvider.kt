/*
 * Declares a package-level Long constant of 30, named as a download timeout in seconds.
 */
package com.dranenor.auto

const val DOWNLOAD_TIMEOUT_SECONDS = 30L
