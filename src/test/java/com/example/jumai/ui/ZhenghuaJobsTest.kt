package com.example.jumai.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import com.example.jumai.MainActivity
import com.example.jumai.MyApplication
import com.example.jumai.cache.DanceCacheState
import com.example.jumai.player.MusicPlayer
import com.example.jumai.player.PlaybackCoordinator
import com.example.jumai.settle
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** Dance videos, their favorites, the video player and the teleprompter, from the start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ZhenghuaJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun openZhenghua() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        rule.passSplash()
        rule.waitForText("正滑")
        rule.onNodeWithText("正滑").tap()
        rule.waitForText("科目三", substring = true)
    }

    @After fun close() = rule.closeAndDrain()

    private fun shown(title: String) = rule.onAllNodesWithText(title, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test fun columnsAndVideosComeFromTheStandInAndAColumnFilters() {
        assertTrue(shown("擦玻璃") && shown("基础律动") && shown("预告片段"))
        rule.onNodeWithText("新手入门").tap()
        assertTrue(rule.until { !shown("科目三") && !shown("擦玻璃") })
        assertTrue(shown("基础律动") && shown("预告片段"))
        rule.onNodeWithText("全部栏目").tap()
        assertTrue(rule.until { shown("科目三") })
    }

    @Test fun aFavoriteShowsUnderTheFavoritesChipAndGoesWhenToggledOff() {
        rule.onAllNodesWithContentDescription("收藏")[0].tap()
        assertTrue(rule.until { rule.onAllNodesWithContentDescription("取消收藏").fetchSemanticsNodes().size == 1 })
        rule.onNodeWithText("我的收藏").tap()
        assertTrue(rule.until { shown("基础律动") != shown("预告片段") || shown("科目三") != shown("擦玻璃") })
        assertTrue(rule.onAllNodesWithContentDescription("取消收藏").fetchSemanticsNodes().size == 1)
        rule.onNodeWithContentDescription("取消收藏").tap()
        assertTrue(rule.until { rule.onAllNodesWithContentDescription("收藏").fetchSemanticsNodes().isEmpty() })
    }

    @Test fun aVideoPausesTheMusicWhileItPlaysAndIsCachedAfterItsFirstPlay() {
        com.example.jumai.data.local.AudioDatabase.addNetworkAudioEffects(listOf(
            com.example.jumai.data.model.AudioEffect(301, "背景", "00:01", com.example.jumai.data.model.AudioCategory.MUSIC, 0,
                audioUrl = "${com.example.jumai.StandIn.base}/media/bgm_easy.wav")
        ))
        MusicPlayer.setPlaylist(listOf(301))
        assertTrue(settle { MusicPlayer.isPlaying.value })

        rule.onNodeWithText("🎬 科目三").tap()
        rule.waitForText("科目三")
        assertTrue(rule.until { !MusicPlayer.isPlaying.value && PlaybackCoordinator.isVideoPlaying.value })
        assertTrue(rule.until { MyApplication.danceCacheManager.cacheStates.value["科目三"] is DanceCacheState.Cached })

        rule.onNodeWithContentDescription("关闭").tap()
        assertTrue(rule.until { MusicPlayer.isPlaying.value && !PlaybackCoordinator.isVideoPlaying.value })
        MusicPlayer.stop()
    }

    @Test fun theTeleprompterTextSizeGoesUpAndDownWithinItsBounds() {
        rule.onNodeWithText(" 提词器").tap()
        rule.waitForText("直播话术大全", substring = true)
        rule.onNodeWithText("📺 直播话术大全").tap()
        rule.waitForText("字号 18")
        repeat(5) { rule.onNodeWithText("A+").tap() }
        rule.waitForText("字号 24")
        repeat(8) { rule.onNodeWithText("A-").tap() }
        rule.waitForText("字号 12")
    }
}
