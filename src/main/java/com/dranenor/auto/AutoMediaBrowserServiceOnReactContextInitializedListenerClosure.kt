/*
 * Acts as a one-shot React listener: when the React context is ready it runs the given action,
 * then removes itself from the service's instance manager so later initializations don't run it
 * again.
 */
package com.dranenor.auto

import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.ReactContext

class AutoMediaBrowserServiceOnReactContextInitializedListenerClosure internal constructor(
    private val action: (ReactContext) -> Unit,
    private val service: AutoMediaBrowserService
) : ReactInstanceManager.ReactInstanceEventListener {
    override fun onReactContextInitialized(reactContext: ReactContext) {
        action(reactContext)
        service.reactInstanceManager.removeReactInstanceEventListener(this)
    }
}
