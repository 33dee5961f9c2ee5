/*
 * Keeps one process-wide store of the current live show and of items keyed by id, seeded from
 * loadJsonFile when it returns a list; only a full replacement through updateItems calls the
 * registered listeners.
 */
package com.dranenor.auto.data

import android.content.Context
import com.dranenor.auto.data.models.Item
import com.dranenor.auto.data.models.Show
import com.dranenor.auto.data.util.loadJsonFile
import java.util.Collections

object DataManager {
    var liveShow = Show.empty()
    val itemMap: MutableMap<String, Item> = Collections.synchronizedMap(mutableMapOf())
    private val listeners = mutableListOf<() -> Unit>()

    fun initialize(context: Context) {
        loadJsonFile(context)?.let { updateItems(it) }
    }

    fun updateLiveShow(show: Show) {
        liveShow = show
    }

    fun updateItems(newItems: List<Item>) {
        itemMap.clear()
        itemMap.putAll(newItems.associateBy { it.id })
        notifyListeners()
    }

    /**
     * Adds or overwrites one entry without notifying listeners, so DataUpdater calls
     * notifyListeners once after its whole batch.
     */
    fun updateItem(item: Item) {
        itemMap[item.id] = item
    }
    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }
    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }
    fun notifyListeners() {
        listeners.forEach { it.invoke() }
    }
}
