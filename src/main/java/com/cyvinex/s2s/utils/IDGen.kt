/*
 * Returns a fresh random UUID string, 36 characters long, on each call.
 */
package com.cyvinex.s2s.utils

import java.util.UUID

internal class IDGen {
    companion object {
        @JvmStatic
        fun generateID(): String = UUID.randomUUID().toString()
    }
}
