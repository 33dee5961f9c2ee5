/*
 * Answers a browse request for a radio show card. It fetches the show's clips and stores each
 * non-empty category on the service under parentId. It then builds the reply on the main thread
 * through processChildResult, which reads that stored data.
 */
package com.dranenor.auto

import android.support.v4.media.MediaBrowserCompat
import android.util.Log
import androidx.media.MediaBrowserServiceCompat
import com.dranenor.auto.data.models.ClipType
import com.dranenor.auto.network.getShowClips
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AutoMediaBrowserServiceProcessChildrenClosure(
    private val parentId: String,
    private val service: AutoMediaBrowserService,
    private val result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // substringAfter returns the whole string when the prefix is missing, so an id such as
            // "abc" is passed unchanged.
            val clipsWrapper = getShowClips(parentId.substringAfter("Card-radio-show:"))
            clipsWrapper?.highlights?.let { if (it.isNotEmpty()) service.addShowClips(parentId, ClipType.HIGHLIGHTS, it) }
            clipsWrapper?.fullShows?.let { if (it.isNotEmpty()) service.addShowClips(parentId, ClipType.FULLSHOWS, it) }
            clipsWrapper?.minis?.let {
                if (it.isNotEmpty()) service.addShowClips(parentId, ClipType.MINIS, it)
            }
            // Continue with the result after fetching the data
            withContext(Dispatchers.Main) {
                service.processChildResult(parentId, result)
            }
        } catch (e: Exception) {
            Log.e("AutoMediaBrowserService", "Failed to load the children of $parentId: ${e.message}")
            // Any exception, including one from processChildResult, still answers the request,
            // with an empty list.
            withContext(Dispatchers.Main) { result.sendResult(mutableListOf()) }
        }
    }
}
