/*
 * Runs the home screen's jobs under Robolectric: the category drawer, search, playing an effect
 * from its URL and then from the cache, loop switches, favoriting, playlists and cache management.
 * Each test begins past the splash with the home list showing. It checks outcomes in AudioPlayer,
 * MyApplication.userPreferences and MyApplication.cacheManager's cacheStates as well as on screen.
 * NAME_ASCENDING makes "aFailedDownload…" sort before "aTap…" and "an…", since 'F' comes before
 * 'T' and 'n'.
 */
package com.example.jumai.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.jumai.MainActivity
import com.example.jumai.MyApplication
import com.example.jumai.StandIn
import com.example.jumai.await
import com.example.jumai.cache.CacheState
import com.example.jumai.player.AudioPlayer
import com.example.jumai.settle
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The home jobs from the start, against the server's stand-in. Each test's Application starts one
 * more download monitor on the process-wide CacheManager, and their states can cross: the test that
 * watches the shown cache states runs first, by its name, while there is one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeJobsTest {
    /**
     * Launches a new MainActivity for each test in the same process.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun openHome() {
        // Every file reports 10 s to Robolectric's MediaPlayer. Tapped effects are still playing
        // when checked, and the loop test's 12 s idle runs past this end.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
        rule.passSplash()
        rule.waitForText("欢迎光临", substring = true)
    }

    @After fun close() = rule.closeAndDrain()

    /**
     * The drawer must list "欢迎下播". Tapping "pk节奏" replaces the list, so the welcome effect leaves
     * and that category's effects show.
     */
    @Test fun drawerListsTheServersCategoriesAndOneListsItsEffects() {
        rule.onNodeWithText("欢迎下播").assertExists()
        rule.onNodeWithText("pk节奏").tap()
        assertTrue(settle { rule.onAllNodesWithText("欢迎光临", substring = true).fetchSemanticsNodes().isEmpty() })
        rule.onNodeWithText("PK开始", substring = true).assertExists()
        rule.onNodeWithText("胜利号角", substring = true).assertExists()
    }

    @Test fun searchFindsAnEffectByAWordOfItsName() {
        rule.onNodeWithText("搜索音效").performTextInput("号角")
        rule.waitForText("胜利号角", substring = true)
        // Exactly one favorite heart is left, which shows the search narrowed the list to a single
        // effect.
        assertTrue(settle { rule.onAllNodesWithContentDescription("收藏").fetchSemanticsNodes().size == 1 })
    }

    @Test fun aTapPlaysFromTheUrlThenFromTheCachedFileAndASecondTapStops() {
        rule.onNodeWithText("🎵 欢迎光临").tap()
        assertTrue(settle { AudioPlayer.isPlayingAudio(101) })
        rule.waitForText("播放中", substring = true)
        // The playback path is the URL under StandIn.base itself, which shows this first play did
        // not come from a file.
        assertEquals("${StandIn.base}/media/welcome.wav", AudioPlayer.currentPlaybackPath.value)
        rule.onNodeWithText("🎵 欢迎光临").tap()
        // A second tap must both stop playback and clear the current id.
        assertTrue(settle { !AudioPlayer.isPlaying.value && AudioPlayer.currentPlayingId.value == null })

        // The first play cached the file in the background: the next one plays from it.
        assertTrue(settle { runBlocking { MyApplication.cacheManager.isCached(101) } })
        rule.onNodeWithText("🎵 欢迎光临").tap()
        assertTrue(settle { AudioPlayer.isPlayingAudio(101) })
        // isPlayingCached, together with a local path that exists, shows that the third play used
        // the cached copy.
        assertTrue(AudioPlayer.isPlayingCached.value)
        assertTrue(File(AudioPlayer.currentPlaybackPath.value!!).exists())
    }

    @Test fun anEffectLoopsWhileALoopSwitchIsOnAndEndsStoppedOnceItIsOff() {
        rule.onNodeWithText("搜索音效").performTextInput("号角")
        // 胜利号角 is in the list before the search too: the search has shown once its row is the only one.
        assertTrue(rule.until { rule.onAllNodesWithContentDescription("单曲循环：关").fetchSemanticsNodes().size == 1 })
        // Twelve seconds of main-looper time passes the 10 s duration set in openHome, so each
        // play reaches its end once.
        fun playPastItsEnd() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        // The per-effect switch, then the global one: on, the effect plays past its end; off while it plays, it ends stopped.
        for ((off, on) in listOf("单曲循环：关" to "单曲循环：开", "全部循环：关" to "全部循环：开")) {
            rule.onNodeWithContentDescription(off).tap()
            // Waits for the switch's description to change to its "开" form, which confirms the
            // switch is on.
            assertTrue(rule.until { rule.described(on) })
            rule.onNodeWithText("胜利号角", substring = true).tap()
            assertTrue(settle { AudioPlayer.isPlayingAudio(106) })
            playPastItsEnd()
            // Effect 106 is still playing after its end, which means it looped.
            assertTrue(settle { AudioPlayer.isPlayingAudio(106) })
            rule.onNodeWithContentDescription(on).tap()
            assertTrue(rule.until { rule.described(off) })
            playPastItsEnd()
            // Switched off mid-play, the effect stops at its next end and the current id is
            // cleared.
            assertTrue(settle { !AudioPlayer.isPlaying.value && AudioPlayer.currentPlayingId.value == null })
        }
        // No row may still be marked as playing.
        assertTrue(rule.until { rule.onAllNodesWithText("播放中", substring = true).fetchSemanticsNodes().isEmpty() })
    }

    @Test fun favoriteGoesIntoTheChosenCategoryAndASecondToggleRemovesIt() {
        rule.onAllNodesWithContentDescription("收藏")[0].tap()
        rule.waitForText("收藏到分类")
        // The picker's dialog is the last window; the rows below show the same category names.
        rule.onAllNodesWithText("PK/节奏").onLast().tap()
        val prefs = MyApplication.userPreferences
        // The picker's "PK/节奏" entry stores under the category id "pk", and row 0 is effect 101.
        assertTrue(settle { runBlocking { prefs.getFavoriteIdsInCategory("pk").first() } == setOf(101) })
        assertTrue(settle { rule.onAllNodesWithContentDescription("取消收藏").fetchSemanticsNodes().size == 1 })
        rule.onNodeWithContentDescription("取消收藏").tap()
        // Toggling the heart off must empty the favorites entirely, not only the category.
        assertTrue(settle { runBlocking { prefs.favorites.first() }.isEmpty() })
    }

    @Test fun anEffectAddedToANewPlaylistIsInIt() {
        // Uses the third row's add-to-playlist button. The playlist created from the dialog must
        // hold only effect 103.
        rule.onAllNodesWithContentDescription("加入播放列表")[2].tap()
        rule.waitForText("加入播放列表")
        rule.onNodeWithText("名称").performTextInput("直播开场")
        rule.onNodeWithText("新建播放列表").tap()
        val prefs = MyApplication.userPreferences
        assertTrue(settle {
            runBlocking { prefs.audioPlaylists.first() }.any { it.name == "直播开场" && it.items.map { item -> item.audioId } == listOf(103) }
        })
    }

    @Test fun aFailedDownloadGoesWithTheClearAndAnEffectIsCachedCountedAndDeleted() {
        val cache = MyApplication.cacheManager
        // 失落音效's file is gone from the server: its download fails.
        rule.onNodeWithText("搜索音效").performTextInput("失落")
        rule.waitForText("失落音效", substring = true)
        rule.onNodeWithContentDescription("未缓存，点击下载").tap()
        // The failed download must mark exactly one row with "缓存错误".
        assertTrue(rule.until { rule.onAllNodesWithContentDescription("缓存错误").fetchSemanticsNodes().size == 1 })
        rule.onNodeWithContentDescription("缓存管理").tap()
        rule.onNodeWithText("清空缓存").tap()
        // After clearing, the dialog must count 0 cached files.
        rule.waitForText("已缓存 0 个", substring = true)
        rule.onNodeWithText("关闭").tap()

        rule.onNodeWithText("失落").performTextReplacement("感谢")
        rule.waitForText("感谢老板", substring = true)
        val seen = mutableListOf<CacheState?>()
        // Collects on an unconfined dispatcher so that each emission is recorded as it comes,
        // including the Downloading state that the final value no longer shows.
        val watcher = CoroutineScope(Dispatchers.Unconfined).launch { cache.cacheStates.collect { seen += it[103] } }
        rule.onNodeWithContentDescription("未缓存，点击下载").tap()
        // The watcher is cancelled only once 103 is Cached, so seen holds every state up to that
        // point.
        assertTrue(settle { cache.cacheStates.value[103] is CacheState.Cached })
        watcher.cancel()
        assertTrue(seen.any { it is CacheState.Downloading })
        // The download's news reached the monitor: the cleared failure stays gone.
        assertEquals(null, cache.cacheStates.value[110])
        val file = File((cache.cacheStates.value[103] as CacheState.Cached).path)
        assertTrue(file.length() > 0)
        // After the clear, this is the only cached file, so the stats' totalSize must equal its
        // length.
        assertEquals(file.length(), await { cache.getCacheStats() }!!.totalSize)
        assertTrue(settle { rule.onAllNodesWithContentDescription("已缓存").fetchSemanticsNodes().size == 1 })

        rule.onNodeWithContentDescription("缓存管理").tap()
        rule.waitForText("已缓存 1 个", substring = true)
        rule.onNodeWithContentDescription("删除缓存").tap()
        // Deleting from the dialog must reset 103 to NotCached and remove its file.
        assertTrue(settle { cache.cacheStates.value[103] == CacheState.NotCached })
        assertFalse(file.exists())
        rule.waitForText("已缓存 0 个", substring = true)
        // No row may still show the cached icon.
        assertEquals(0, rule.onAllNodesWithContentDescription("已缓存").fetchSemanticsNodes().size)
    }
}
