/*
 * Holds a regex matching strings made up only of zeros and hyphens.
 */
package com.cyvinex.s2s.utils

internal class RegexUtils {
    companion object {
        val uuIdZeroRegex = Regex("^[0-]*$")
    }
}
