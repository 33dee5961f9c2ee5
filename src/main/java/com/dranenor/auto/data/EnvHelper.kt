/*
 * Holds environment values pushed from JavaScript as a string map and serves them to Kotlin code.
 * initFromJS replaces the cache under a mutex and completes a one-shot signal. get, awaitInit and
 * getAsync wait on that signal, while getOrDefault reads the cache at once, so initFromJS must run
 * before waiting readers resume.
 */
package com.dranenor.auto.data

import com.facebook.react.bridge.ReadableMap
import java.util.LinkedHashMap
import java.util.function.Consumer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object EnvHelper {
    private val mutex = Mutex()
    /**
     * Completed on the first initFromJS only; later calls just swap the map.
     */
    private val initSignal = CompletableDeferred<Unit>()

    @Volatile
    private var nativeEnvVarsCache = mapOf<String, String>()

    @Suppress("NewApi")
    suspend fun initFromJS(jsEnvVars: ReadableMap) {
        mutex.withLock {
            // Replaces the whole map, so a key missing from a later sync disappears.
            nativeEnvVarsCache = jsEnvVars.toStringMap()
            if (!initSignal.isCompleted) initSignal.complete(Unit)
        }
    }

    suspend fun get(envKey: EnvKey): String {
        initSignal.await() // Waits if not yet init
        return nativeEnvVarsCache[envKey.key]
            ?: throw IllegalStateException("${envKey.key} not set. Ensure environment variables are synced from JavaScript.")
    }

    /**
     * Does not wait for init, so before the first sync this always returns defaultVal.
     */
    fun getOrDefault(envKey: EnvKey, defaultVal: String): String {
        return nativeEnvVarsCache[envKey.key] ?: defaultVal
    }

    suspend fun awaitInit() {
        if (!initSignal.isCompleted) {
            initSignal.await()
        }
    }

    @Suppress("NewApi")
    fun getAsync(envKeys: List<EnvKey>, callback: Consumer<Map<EnvKey, String?>>) {
        // The callback runs on the main thread and never fires if initFromJS is never called.
        CoroutineScope(Dispatchers.Main).launch {
            initSignal.await()
            val result = LinkedHashMap<EnvKey, String?>()
            for (key in envKeys) {
                // A missing key maps to null instead of throwing as get does.
                result[key] = nativeEnvVarsCache[key.key]
            }
            callback.accept(result)
        }
    }

    private fun ReadableMap.toStringMap(): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        val iterator = keySetIterator()
        while (iterator.hasNextKey()) {
            val key = iterator.nextKey()
            // Entries whose getString returns null are skipped.
            getString(key)?.let { map[key] = it }
        }
        return map
    }
}
