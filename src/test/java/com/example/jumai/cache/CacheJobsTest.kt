package com.example.jumai.cache

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.jumai.StandIn
import com.example.jumai.download.AudioCacheRepository
import com.example.jumai.download.AudioDownloadManager
import com.example.jumai.download.DanceCacheRepository
import com.example.jumai.download.DanceDownloadManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Caching effects and dance videos through CacheManager and DanceCacheManager, joined as MyApplication joins them. */
@RunWith(RobolectricTestRunner::class)
class CacheJobsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private suspend fun waitFor(what: String, condition: suspend () -> Boolean) {
        repeat(200) { if (condition()) return; delay(50) }
        throw AssertionError("timed out waiting for $what")
    }

    private fun effects(): CacheManager {
        AudioDownloadManager.initialize(context)
        val manager = CacheManager.getInstance(context, AudioCacheRepository.getInstance(context), AudioDownloadManager)
        manager.startMonitoringDownloads()
        return manager
    }

    @Test fun effectIsCachedPlayedFromItsFileDeletedAndCleared() = runBlocking {
        val cache = effects()
        cache.clearAllCache()
        val seen = mutableListOf<CacheState?>()
        val watcher = CoroutineScope(Dispatchers.Unconfined).launch { cache.cacheStates.collect { seen += it[101] } }

        val url = "${StandIn.base}/media/welcome.wav"
        assertEquals(url, cache.getPlaybackPath(101, "欢迎光临", url))
        waitFor("the effect cached") { cache.cacheStates.value[101] is CacheState.Cached }
        watcher.cancel()
        val path = (cache.cacheStates.value[101] as CacheState.Cached).path
        assertTrue(seen.any { it is CacheState.Downloading })
        assertTrue(File(path).length() > 0)
        assertEquals(path, cache.getPlaybackPath(101, "欢迎光临", url))
        assertTrue(cache.isCached(101))

        cache.deleteCacheForAudio(101)
        assertEquals(CacheState.NotCached, cache.cacheStates.value[101])
        assertFalse(File(path).exists())

        val second = "${StandIn.base}/media/thanks.wav"
        cache.getPlaybackPath(103, "感谢老板", second)
        waitFor("the second effect cached") { cache.cacheStates.value[103] is CacheState.Cached }
        val stats = cache.getCacheStats()!!
        assertEquals(1, stats.totalCount)
        assertEquals(cache.getCacheFileSize(103), stats.totalSize)
        assertTrue(stats.totalSize > 0)
        assertEquals(CacheState.NotCached, cache.cacheStates.value[101])

        cache.clearAllCache()
        assertEquals(0, cache.getCacheStats()!!.totalCount)
        assertEquals(0L, cache.getCacheStats()!!.totalSize)
        assertTrue(cache.cacheStates.value.isEmpty())
    }

    @Test fun missingFileOnTheServerGivesError() = runBlocking {
        val cache = effects()
        cache.getPlaybackPath(110, "失落音效", "${StandIn.base}/media/missing.wav")
        waitFor("the error") { cache.cacheStates.value[110] is CacheState.Error }
        assertFalse(cache.isCached(110))
    }

    @Test fun danceVideoIsCachedByTitleFromOneHundredThousandBytes() = runBlocking {
        DanceDownloadManager.initialize(context)
        val dance = DanceCacheManager.getInstance(context, DanceCacheRepository.getInstance(context), DanceDownloadManager)
        dance.startMonitoringDownloads()
        dance.clearAllCache()

        val url = "${StandIn.base}/media/dance_v1.mp4"
        assertEquals(url, dance.getPlaybackPath("科目三", url))
        waitFor("the video cached") { dance.cacheStates.value["科目三"] is DanceCacheState.Cached }
        val local = dance.getPlaybackPath("科目三", url)
        assertEquals(150000L, File(local).length())
        assertEquals(local, DanceCacheRepository.getInstance(context).getCachedVideoPath("科目三"))

        val short = "${StandIn.base}/media/dance_short.mp4"
        dance.getPlaybackPath("预告片段", short)
        waitFor("the short video downloaded") { dance.cacheStates.value["预告片段"] is DanceCacheState.Cached }
        assertEquals(short, dance.getPlaybackPath("预告片段", short))
    }
}
