package com.example.jumai.ui

import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import com.example.jumai.MainActivity
import com.example.jumai.MyApplication
import com.example.jumai.StandIn
import com.example.jumai.await
import com.example.jumai.player.AudioPlayer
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** Dance videos, their favorites, the video player and the teleprompter, from the start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ZhenghuaJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun openZhenghua() {
        // 60 s per file, so no video or track ends during a test.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        rule.passSplash()
        rule.waitForText("正滑")
        rule.onNodeWithText("正滑").tap()
        // The dance list has loaded once the 科目三 row shows.
        rule.waitForText("科目三", substring = true)
    }

    @After fun close() = rule.closeAndDrain()

    private fun shown(title: String) = rule.onAllNodesWithText(title, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test fun columnsAndVideosComeFromTheStandInAndAColumnFilters() {
        assertTrue(shown("擦玻璃") && shown("基础律动") && shown("预告片段"))
        rule.onNodeWithText("新手入门").tap()
        // The beginners column hides these two titles and keeps the two checked below.
        assertTrue(rule.until { !shown("科目三") && !shown("擦玻璃") })
        assertTrue(shown("基础律动") && shown("预告片段"))
        rule.onNodeWithText("全部栏目").tap()
        assertTrue(rule.until { shown("科目三") })
    }

    @Test fun aFavoriteShowsUnderTheFavoritesChipAndGoesWhenToggledOff() {
        rule.onAllNodesWithContentDescription("收藏")[0].tap()
        assertTrue(rule.until { rule.onAllNodesWithContentDescription("取消收藏").fetchSemanticsNodes().size == 1 })
        rule.onNodeWithText("我的收藏").tap()
        // The test does not fix which title the first row holds. The filter has applied once one
        // title of a pair shows without the other.
        assertTrue(rule.until { shown("基础律动") != shown("预告片段") || shown("科目三") != shown("擦玻璃") })
        assertTrue(rule.onAllNodesWithContentDescription("取消收藏").fetchSemanticsNodes().size == 1)
        rule.onNodeWithContentDescription("取消收藏").tap()
        // With the only favorite removed, the favorites list is empty, so no "收藏" button remains.
        assertTrue(rule.until { rule.onAllNodesWithContentDescription("收藏").fetchSemanticsNodes().isEmpty() })
    }

    /** Runs the app with its two clocks in step, 10 ms a step, until [condition] holds. */
    private fun inStep(condition: () -> Boolean) = settle(15_000) { rule.mainClock.advanceTimeBy(10); condition() }

    /** The video player's own thread, once the player is built. */
    private fun playbackLooper() = ShadowLooper.getAllLoopers().singleOrNull { it.thread.name == "ExoPlayer:Playback" && it.thread.isAlive }

    /** The video player's time, as m:ss (its length follows). */
    private fun shownTime() = rule.onAllNodesWithText("0:", substring = true, useUnmergedTree = true)
        .fetchSemanticsNodes().first().config[SemanticsProperties.Text].first().text

    @Test fun aVideoPlaysPausesAndSeeksWhileWhatPlayedWaitsAndIsCachedAfterItsFirstPlay() {
        // Mixed playback: the music and a looping effect play together until the video opens.
        await {
            // Mixed mode lets the music and the effect play together, so the video must pause
            // both.
            PlaybackCoordinator.setMutexMode(false)
            AudioPlayer.setAudioLooping(101, true)
        }
        MusicPlayer.setPlaylist(listOf(108))
        assertTrue(rule.until { MusicPlayer.isPlaying.value })
        AudioPlayer.play(101, "${StandIn.base}/media/welcome.wav")
        assertTrue(rule.until { AudioPlayer.isPlayingAudio(101) && MusicPlayer.isPlaying.value })

        rule.onNodeWithText("🎬 科目三").tap()
        // Robolectric's AudioTrack counts each frame written as played, and the whole file is written
        // before the video starts, so the player's own next ticks find it at its end. Its thread runs
        // here only when a step idles it, and a frame takes 1 ms: the pause reaches it before that tick.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1))
        // The player's playback thread exists only once the video screen has built the player.
        assertTrue(rule.until { playbackLooper() != null })
        val player = shadowOf(playbackLooper()!!)
        // While paused, the thread runs only when a step idles it explicitly.
        player.pause()
        var ranAt = 0L
        // Records the clock right after each idle, so the tap below can be shown to come within
        // one 10 ms step of it.
        assertTrue(inStep { player.idle(); ranAt = SystemClock.uptimeMillis(); rule.described("暂停") })
        rule.onNodeWithContentDescription("暂停").tap()
        assertTrue(SystemClock.uptimeMillis() - ranAt < 10)
        // Unpaused only once the pause tap is in.
        player.unPause()
        assertTrue(inStep { rule.described("播放") })
        assertTrue(inStep { !MusicPlayer.isPlaying.value && !AudioPlayer.isPlaying.value && PlaybackCoordinator.isVideoPlaying.value })
        // It stays paused. Its shown time is not checked here: Robolectric's AudioTrack moves it, not the clock.
        var steps = 0
        // 150 steps of 10 ms, 1.5 s with the video paused. The result is ignored.
        inStep { ++steps == 150 }
        assertTrue(rule.described("播放") && !rule.described("暂停"))

        // The seek bar is the one node with a SetProgress action. 5f puts it at 0:05.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        assertTrue(inStep { shownTime() == "0:05" })
        rule.onNodeWithContentDescription("播放").tap()
        // Compared as text. With a single minute digit, a later m:ss sorts after an earlier one.
        assertTrue(inStep { shownTime() > "0:05" })
        // The dance cache is keyed by the video's title.
        assertTrue(rule.until { await { MyApplication.danceCacheManager.isCached("科目三") } })

        rule.onNodeWithContentDescription("关闭").tap()
        // Closing the video brings back the music and the looping effect it paused.
        assertTrue(rule.until { MusicPlayer.isPlaying.value && AudioPlayer.isPlayingAudio(101) && !PlaybackCoordinator.isVideoPlaying.value })
        MusicPlayer.stop()
        AudioPlayer.stop()
    }

    @Test fun theTeleprompterTextSizeGoesUpAndDownWithinItsBounds() {
        rule.onNodeWithText(" 提词器").tap()
        rule.waitForText("直播话术大全", substring = true)
        rule.onNodeWithText("📺 直播话术大全").tap()
        rule.waitForText("字号 18")
        // More taps than it takes to reach the bound: the size stops at 24.
        repeat(5) { rule.onNodeWithText("A+").tap() }
        rule.waitForText("字号 24")
        // Again more taps than needed: the size stops at 12.
        repeat(8) { rule.onNodeWithText("A-").tap() }
        rule.waitForText("字号 12")
    }
}
