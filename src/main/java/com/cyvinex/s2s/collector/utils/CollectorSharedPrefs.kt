/*
 * Returns an ID stored in the private "Settings" preferences, generating and saving one with IDGen
 * when none is stored yet. Also reads a second stored string under another key, which yields null
 * when absent.
 */
package com.cyvinex.s2s.collector.utils

import android.content.Context
import com.cyvinex.s2s.utils.IDGen

internal class CollectorSharedPrefs {

    companion object {
        const val SHARED_PREFS_FILE = "Settings"
        private const val SUI_ID = "suiId"
        private const val ID = "sui_ac_id"

        fun getCachedIDOrCreateNew(context: Context): String {
            val cache = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE)
            // A missing key and an empty stored value both come back as "", so either case leads
            // to a new ID being generated.
            var userID = cache.getString(ID, "") ?: ""
            if (userID.isEmpty()) {
                userID = IDGen.generateID()
                // apply() writes to disk asynchronously, but the new value is returned straight
                // from memory.
                cache.edit().putString(ID, userID).apply()
            }
            return userID
        }

        fun getCachedOldSuiJson(context: Context): String? {
            return context
                .getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE)
                .getString(SUI_ID, null)
        }
    }
}
