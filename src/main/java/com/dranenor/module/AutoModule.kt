package com.dranenor.module

import com.dranenor.auto.data.EnvHelper
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus

class AutoModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    init {
        instance = this
    }

    override fun getName(): String = "AutoModule"

    fun sendEvent(event: String, data: String?) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(event, data)
    }

    // JS hands over its environment variables (EnvKey names) once it has started
    @ReactMethod
    fun syncEnvVars(envVars: ReadableMap) {
        runBlocking { EnvHelper.initFromJS(envVars) }
    }

    // JS hands over the player's state: queue, current track and playback state
    @ReactMethod
    fun updatePlayerState(playerMap: ReadableMap) {
        EventBus.getDefault().post(playerMap)
    }

    companion object {
        var instance: AutoModule? = null
    }
}
