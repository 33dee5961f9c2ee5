/*
 * Waits, with a 15-second limit, for EnvHelper to finish initialising, then emits a "connected"
 * event through the service and marks it as sent. The event is sent only when AutoModule.instance
 * exists at that moment.
 */
package com.dranenor.auto

import android.util.Log
import com.dranenor.auto.data.EnvHelper
import com.dranenor.module.AutoModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

internal class AutoMediaBrowserServiceOnCreateClosure(
    private val service: AutoMediaBrowserService
) : suspend (CoroutineScope) -> Unit {
    // Wait up to 15 s for EnvHelper to finish initialising
    override suspend fun invoke(scope: CoroutineScope) {
        val result = withTimeoutOrNull(15_000) {
            EnvHelper.awaitInit()
        }
        // A null result, which the timeout produces, skips both the event and the flag.
        if (result == null) {
            Log.w("AutoMediaBrowserService", "EnvHelper.awaitInit() timed out after 15000 ms; AUTO_CONNECTED will not be sent.")
            return
        }
        // Send AUTO_CONNECTED event
        if (AutoModule.instance != null) {
            service.emitAutoEvent("connected")
            // The flag is set only after emitAutoEvent returns, so an exception from the emit
            // leaves it unset.
            service.isAutoConnectedEmitted = true
        } else {
            Log.w("AutoMediaBrowserService", "EnvHelper ready, but AutoModule.instance is null. AUTO_CONNECTED not sent.")
        }
    }
}
