package com.example.jumai.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.example.jumai.MainActivity
import com.example.jumai.MyApplication
import com.example.jumai.await
import com.example.jumai.player.MusicPlayer
import com.example.jumai.player.PlayMode
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

/** A playlist made on home, played on the music screen through MusicPlayer. */
@RunWith(RobolectricTestRunner::class)
class MusicJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun close() = rule.closeAndDrain()

    private fun playing(audioId: Int) = rule.until { MusicPlayer.currentAudio.value?.id == audioId && MusicPlayer.isPlaying.value }

    @Test fun aPlaylistMadeOnHomeShowsPlaysAndFollowsThePlayMode() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        rule.passSplash()
        rule.waitForText("欢迎光临", substring = true)
        rule.onAllNodesWithContentDescription("加入播放列表")[0].tap()
        rule.waitForText("加入播放列表")
        rule.onNodeWithText("名称").performTextInput("歌单")
        rule.onNodeWithText("新建播放列表").tap()
        assertTrue(rule.until { await { MyApplication.userPreferences.audioPlaylists.first() }.any { it.name == "歌单" } })
        rule.onAllNodesWithContentDescription("加入播放列表")[1].tap()
        rule.waitForText("歌单（1）")
        rule.onNodeWithText("歌单（1）").tap()
        assertTrue(rule.until { await { MyApplication.userPreferences.audioPlaylists.first() }.single().items.size == 2 })

        rule.onNodeWithText("音乐").tap()
        rule.waitForText("歌单（2 首）")
        rule.onNodeWithText("歌单（2 首）").tap()
        assertTrue(playing(101))
        rule.waitForText("欢迎光临")

        rule.onNodeWithContentDescription("下一首").tap()
        assertTrue(playing(102))
        rule.onNodeWithContentDescription("上一首").tap()
        assertTrue(playing(101))
        rule.onNodeWithContentDescription("上一首").tap()
        assertTrue(playing(102))

        rule.onNodeWithContentDescription("顺序播放").tap()
        assertEquals(PlayMode.LOOP, MusicPlayer.playMode.value)
        rule.onNodeWithContentDescription("下一首").tap()
        assertTrue(playing(102))
        assertEquals(1, MusicPlayer.currentIndex.value)

        rule.until { MusicPlayer.currentPosition.value > 0 }
        rule.onNodeWithContentDescription("暂停").tap()
        assertTrue(rule.until { !MusicPlayer.isPlaying.value })
        val pausedAt = MusicPlayer.currentPosition.value
        rule.until { false.also { rule.mainClock.advanceTimeBy(100) } || MusicPlayer.currentPosition.value != pausedAt }
        assertEquals(pausedAt, MusicPlayer.currentPosition.value)
        rule.onNodeWithContentDescription("播放").tap()
        assertTrue(playing(102))
        assertTrue(rule.until { MusicPlayer.currentPosition.value > pausedAt })
        assertFalse(MusicPlayer.currentAudio.value?.id == 101)
    }
}
