package com.example.jumai.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.example.jumai.MainActivity
import com.example.jumai.MyApplication
import com.example.jumai.cache.CacheState
import com.example.jumai.player.AudioPlayer
import com.example.jumai.settle
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

/** The home jobs from the start, against the server's stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun openHome() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
        rule.passSplash()
        rule.waitForText("欢迎光临", substring = true)
    }

    @After fun close() = rule.closeAndDrain()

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
        assertTrue(settle { rule.onAllNodesWithContentDescription("收藏").fetchSemanticsNodes().size == 1 })
    }

    @Test fun aTapPlaysAndASecondTapStops() {
        rule.onNodeWithText("🎵 欢迎光临").tap()
        assertTrue(settle { AudioPlayer.isPlayingAudio(101) })
        rule.waitForText("播放中", substring = true)
        rule.onNodeWithText("🎵 欢迎光临").tap()
        assertTrue(settle { !AudioPlayer.isPlaying.value })
    }

    @Test fun favoriteGoesIntoTheChosenCategoryAndASecondToggleRemovesIt() {
        rule.onAllNodesWithContentDescription("收藏")[0].tap()
        rule.waitForText("收藏到分类")
        rule.onNodeWithText("PK/节奏").tap()
        val prefs = MyApplication.userPreferences
        assertTrue(settle { runBlocking { prefs.getFavoriteIdsInCategory("pk").first() } == setOf(101) })
        assertTrue(settle { rule.onAllNodesWithContentDescription("取消收藏").fetchSemanticsNodes().size == 1 })
        rule.onNodeWithContentDescription("取消收藏").tap()
        assertTrue(settle { runBlocking { prefs.favorites.first() }.isEmpty() })
    }

    @Test fun anEffectAddedToANewPlaylistIsInIt() {
        rule.onAllNodesWithContentDescription("加入播放列表")[2].tap()
        rule.waitForText("加入播放列表")
        rule.onNodeWithText("名称").performTextInput("直播开场")
        rule.onNodeWithText("新建播放列表").tap()
        val prefs = MyApplication.userPreferences
        assertTrue(settle {
            runBlocking { prefs.audioPlaylists.first() }.any { it.name == "直播开场" && it.items.map { item -> item.audioId } == listOf(103) }
        })
    }

    @Test fun aDownloadedEffectShowsAsCachedAndCanBeDeleted() {
        rule.onAllNodesWithContentDescription("未缓存，点击下载")[0].tap()
        assertTrue(settle { MyApplication.cacheManager.cacheStates.value[101] is CacheState.Cached })
        assertTrue(settle { rule.onAllNodesWithContentDescription("已缓存").fetchSemanticsNodes().size == 1 })

        rule.onNodeWithContentDescription("缓存管理").tap()
        rule.waitForText("已缓存 1 个", substring = true)
        rule.onNodeWithContentDescription("删除缓存").tap()
        assertTrue(settle { MyApplication.cacheManager.cacheStates.value[101] == CacheState.NotCached })
        assertFalse(runBlocking { MyApplication.cacheManager.isCached(101) })
        rule.waitForText("已缓存 0 个", substring = true)
        assertEquals(0, rule.onAllNodesWithContentDescription("已缓存").fetchSemanticsNodes().size)
    }
}
