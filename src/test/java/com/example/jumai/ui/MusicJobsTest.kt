/*
 * Plays a three-item playlist, stored in preferences before the splash is passed, on the music
 * screen, and steps through MusicPlayer's queue as the play mode changes. Mode buttons are found
 * by a content description naming the current mode. Tapping "顺序播放" gives LOOP and tapping "单曲循环"
 * gives RANDOM. The test then checks pause and resume by position, that an effect stops the music
 * under exclusive playback, and what next does once the playing entry has left the queue.
 */
package com.example.jumai.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import com.example.jumai.MainActivity
import com.example.jumai.MyApplication
import com.example.jumai.StandIn
import com.example.jumai.await
import com.example.jumai.data.model.AudioPlaylistItem
import com.example.jumai.player.AudioPlayer
import com.example.jumai.player.MusicPlayer
import com.example.jumai.player.PlayMode
import com.example.jumai.settle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** A playlist saved before the start, played on the music screen through MusicPlayer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MusicJobsTest {
    /**
     * Launches MainActivity for each test; this test writes its playlist before passing the
     * splash.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun close() = rule.closeAndDrain()

    /**
     * Holds once MusicPlayer reports the given id as current and playing, within until's 10 s.
     */
    private fun playing(audioId: Int) = rule.until { MusicPlayer.currentAudio.value?.id == audioId && MusicPlayer.isPlaying.value }

    @Test fun aSavedPlaylistPlaysFollowsThePlayModeAndPlaysAgainAfterAnEffectStoppedIt() {
        // A 60 s duration keeps each track playing throughout the checks.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // Saved before this start: only the server's catalogue, loaded at the start, knows its effects.
        val prefs = MyApplication.userPreferences
        // Creates the playlist, then saves it with items 101, 102 and 103 in that order, so index
        // 0 is 101.
        await { prefs.updateAudioPlaylist(prefs.createAudioPlaylist("歌单").copy(items = listOf(101, 102, 103).map { AudioPlaylistItem(it) })) }
        rule.passSplash()
        rule.onNodeWithText("音乐").tap()
        rule.waitForText("歌单（3 首）")
        rule.onNodeWithText("歌单（3 首）").tap()
        assertTrue(playing(101))
        rule.waitForText("3. 感谢老板")

        // Previous from the first entry wraps to the last, 103. Next from the last entry wraps
        // back to 101.
        rule.onNodeWithContentDescription("上一首").tap()
        assertTrue(playing(103))
        rule.onNodeWithContentDescription("下一首").tap()
        assertTrue(playing(101))
        rule.onNodeWithContentDescription("下一首").tap()
        assertTrue(playing(102))

        rule.onNodeWithContentDescription("顺序播放").tap()
        assertEquals(PlayMode.LOOP, MusicPlayer.playMode.value)
        rule.onNodeWithContentDescription("下一首").tap()
        // In LOOP mode, next keeps the same track, so 102 stays at index 1.
        assertTrue(playing(102))
        assertEquals(1, MusicPlayer.currentIndex.value)
        rule.onNodeWithContentDescription("单曲循环").tap()
        assertEquals(PlayMode.RANDOM, MusicPlayer.playMode.value)
        rule.onNodeWithContentDescription("下一首").tap()
        // Random picks an index, and the id is derived from it: 101 at index 0 up to 103 at index
        // 2.
        assertTrue(playing(101 + MusicPlayer.currentIndex.value))

        // The position must move past 0 first, so that the pause has a nonzero point to hold.
        rule.until { MusicPlayer.currentPosition.value > 0 }
        rule.onNodeWithContentDescription("暂停").tap()
        assertTrue(rule.until { !MusicPlayer.isPlaying.value })
        val pausedAt = MusicPlayer.currentPosition.value
        // Gives the clock up to 1000 to move the position; it must stay where the pause left it.
        settle(1000) { MusicPlayer.currentPosition.value != pausedAt }
        assertEquals(pausedAt, MusicPlayer.currentPosition.value)
        rule.onNodeWithContentDescription("播放").tap()
        // Resuming must continue from past the paused position.
        assertTrue(rule.until { MusicPlayer.isPlaying.value && MusicPlayer.currentPosition.value > pausedAt })

        // Exclusive playback: an effect stops the music, and the play button plays the shown track again.
        val shown = MusicPlayer.currentAudio.value!!.id
        AudioPlayer.play(105, "${StandIn.base}/media/pk_start.wav")
        assertTrue(rule.until { AudioPlayer.isPlayingAudio(105) && !MusicPlayer.isPlaying.value })
        rule.onNodeWithContentDescription("播放").tap()
        // The play button must restart the track that was shown when the effect stopped the music.
        assertTrue(playing(shown))

        // Single-track loop after the playing last entry left the queue: next plays the entry now last.
        rule.onNodeWithContentDescription("随机播放").tap()
        rule.onNodeWithContentDescription("顺序播放").tap()
        // Starts at index 2, which is 103. Removing 103 while it plays leaves 101 and 102, so next
        // plays 102.
        MusicPlayer.setPlaylist(listOf(101, 102, 103), 2)
        assertTrue(playing(103))
        MusicPlayer.removeFromQueue(103)
        rule.onNodeWithContentDescription("下一首").tap()
        assertTrue(playing(102))
    }
}
