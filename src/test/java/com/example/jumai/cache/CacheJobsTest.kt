package com.example.jumai.cache

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.jumai.StandIn
import com.example.jumai.download.DanceCacheRepository
import com.example.jumai.download.DanceDownloadManager
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Caching dance videos through DanceCacheManager, joined as MyApplication joins it. */
@RunWith(RobolectricTestRunner::class)
class CacheJobsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Polls up to 200 times, 50 ms apart, so about ten seconds, before failing.
     */
    private suspend fun waitFor(what: String, condition: suspend () -> Boolean) {
        repeat(200) { if (condition()) return; delay(50) }
        throw AssertionError("timed out waiting for $what")
    }

    @Test fun danceVideoIsCachedByTitleFromOneHundredThousandBytes() = runBlocking {
        DanceDownloadManager.initialize(context)
        val dance = DanceCacheManager.getInstance(context, DanceCacheRepository.getInstance(context), DanceDownloadManager)
        dance.startMonitoringDownloads()
        // Clearing first means the first getPlaybackPath sees an uncached title, whatever earlier
        // runs left behind.
        dance.clearAllCache()

        val url = "${StandIn.base}/media/dance_v1.mp4"
        assertEquals(url, dance.getPlaybackPath("科目三", url))
        waitFor("the video cached") { dance.cacheStates.value["科目三"] is DanceCacheState.Cached }
        val local = dance.getPlaybackPath("科目三", url)
        assertEquals(150_044L, File(local).length())
        assertEquals(local, DanceCacheRepository.getInstance(context).getCachedVideoPath("科目三"))

        val short = "${StandIn.base}/media/dance_short.mp4"
        dance.getPlaybackPath("预告片段", short)
        waitFor("the short video downloaded") { dance.cacheStates.value["预告片段"] is DanceCacheState.Cached }
        // The short clip reaches Cached, yet its playback path stays the remote URL.
        assertEquals(short, dance.getPlaybackPath("预告片段", short))
    }
}
