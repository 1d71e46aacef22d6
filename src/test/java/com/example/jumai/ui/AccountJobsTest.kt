/*
 * Drives the personal center of MainActivity under Robolectric. Each test passes the splash, opens
 * the "我的" tab and waits for "收藏分类管理" before acting. Taps go through the click-action helper, and
 * waits go through waitForText and until, which advance the compose clock in 50 ms steps. Outcomes
 * are checked on screen and also in MyApplication.userPreferences, PlaybackCoordinator or the two
 * players. closeAndDrain runs after every test so that work it started finishes inside it.
 */
package com.example.jumai.ui

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.jumai.MainActivity
import com.example.jumai.MyApplication
import com.example.jumai.StandIn
import com.example.jumai.await
import com.example.jumai.player.AudioPlayer
import com.example.jumai.player.MusicPlayer
import com.example.jumai.player.PlaybackCoordinator
import com.example.jumai.settle
import java.time.Duration
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Personal center, settings, log in, register and feedback, from the start against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AccountJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waiting for "收藏分类管理" shows that the personal center has replaced home before any test taps
     * on it.
     */
    @Before fun openPersonalCenter() {
        rule.passSplash()
        rule.waitForText("我的")
        rule.onNodeWithText("我的").tap()
        rule.waitForText("收藏分类管理")
    }

    /**
     * Destroys the Activity and drains the main looper, so this test's pending work does not spill
     * into the next test's looper reset.
     */
    @After fun close() = rule.closeAndDrain()

    /**
     * Matches on both the text and a click action, because the same label can also appear as a
     * plain title. onNode fails if more than one node matches.
     */
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction())

    @Test fun registerThenLogInWithTheRightAndAWrongPassword() {
        // The nanoTime suffix runs from 0 to 99999, so each run registers a fresh name. For
        // example, 1234567890 ns gives singer67890.
        val name = "singer${System.nanoTime() % 100000}"
        button("登录").tap()
        rule.onNodeWithText("没有账号？注册").tap()
        rule.onNodeWithText("用户名").performTextInput(name)
        rule.onNodeWithText("密码").performTextInput("pw123")
        rule.onNodeWithText("推广码（选填）").performTextInput("SPRING")
        button("注册").tap()
        rule.waitForText("退出登录")
        rule.onNodeWithText(name).assertExists()
        // Once registered and logged in, the screen must show both the new name and the membership
        // label. The form also carried the promo code "SPRING".
        rule.onNodeWithText("黄金会员").assertExists()

        // Logging out must show the login form again and also clear isLoggedIn in the stored
        // preferences.
        rule.onNodeWithText("退出登录").tap()
        rule.waitForText("没有账号？注册")
        assertFalse(await { MyApplication.userPreferences.isLoggedIn.first() })
        rule.onNodeWithText("用户名").performTextInput(name)
        rule.onNodeWithText("密码").performTextInput("wrong")
        button("登录").tap()
        // A wrong password must keep the user out and show this failure text.
        rule.waitForText("登录失败: 用户名或密码错误")

        // The field still holds "wrong", and performTextInput would add to it, so it is cleared
        // before the right password is typed.
        rule.onNodeWithText("密码").performTextClearance()
        rule.onNodeWithText("密码").performTextInput("pw123")
        button("登录").tap()
        rule.waitForText("退出登录")
        assertTrue(await { MyApplication.userPreferences.isLoggedIn.first() })
    }

    @Test fun theMixedPlaybackToggleAndTheVolumeAreKeptAndReachThePlayers() {
        // Exclusive playback is expected as the starting default. onNode(isToggleable()) only
        // passes if its switch is the one toggleable node on this screen.
        assertTrue(PlaybackCoordinator.audioSettings.value.mutexPlaybackEnabled)
        rule.onNode(isToggleable()).tap()
        assertTrue(settle { !PlaybackCoordinator.audioSettings.value.mutexPlaybackEnabled })
        // The in-memory state and the persisted preference are checked separately, since the
        // stored value is read from its own flow.
        assertTrue(rule.until { !await { MyApplication.userPreferences.audioSettings.first() }.mutexPlaybackEnabled })
        rule.waitForText("已启用混音播放：音乐和音效可同时播放")

        // The volume slider is the node carrying a SetProgress action. It is set to 0.4 directly
        // through that action instead of by dragging.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.4f) }
        // Both players must take the new volume; the 0.01 margin absorbs float rounding.
        assertTrue(settle { kotlin.math.abs(AudioPlayer.getCurrentVolume() - 0.4f) < 0.01f })
        assertEquals(0.4f, MusicPlayer.getCurrentVolume(), 0.01f)
        assertTrue(rule.until { kotlin.math.abs(await { MyApplication.userPreferences.volume.first() } - 0.4f) < 0.01f })

        // Mixed: an effect lowers the music to the mixed volume; when it ends, each player is back at the user's volume.
        val effect = "${StandIn.base}/media/welcome.wav"
        // Robolectric's MediaPlayer reports 2 s for the effect's URL and 60 s for anything else,
        // so the effect ends long before the music does.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(if (it == DataSource.toDataSource(effect)) 2_000 else 60_000, 0) }
        MusicPlayer.setPlaylist(listOf(108))
        assertTrue(rule.until { MusicPlayer.isPlaying.value })
        AudioPlayer.play(101, effect)
        assertTrue(rule.until { AudioPlayer.isPlayingAudio(101) && MusicPlayer.isPlaying.value })
        // While both play, the music must sit at the coordinator's musicVolumeWhenMixed rather
        // than at the 0.4 set above.
        assertEquals(PlaybackCoordinator.audioSettings.value.musicVolumeWhenMixed, MusicPlayer.getCurrentVolume())
        // Three seconds of main-looper time runs past the effect's 2 s end while the 60 s track
        // keeps going.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(rule.until { !AudioPlayer.isPlaying.value && MusicPlayer.isPlaying.value })
        assertTrue(settle { MusicPlayer.getCurrentVolume() == AudioPlayer.getCurrentVolume() })
        // After the effect ends, the music must return both to the effect player's volume and to
        // the 0.4 the user chose.
        assertEquals(0.4f, MusicPlayer.getCurrentVolume(), 0.01f)
        MusicPlayer.stop()
    }

    /**
     * The version check is reached twice, from the personal center's icon and from the settings
     * row, and both must report "已是最新版本 v1.0.0". Each document link is checked only by the notice
     * text it shows.
     */
    @Test fun theManualCheckAndTheNoticesReachTheUser() {
        rule.onNodeWithContentDescription("检查更新").tap()
        rule.waitForText("已是最新版本 v1.0.0")
        rule.onNodeWithText("用户协议").tap()
        rule.waitForText("即将打开用户协议")

        // Opens settings by its icon's description. Waiting for its "检查更新" row shows that the
        // screen has changed.
        rule.onNodeWithContentDescription("设置").tap()
        rule.waitForText("检查更新")
        rule.onNodeWithText("v1.0.0").assertExists()
        rule.onNodeWithText("隐私政策").tap()
        rule.waitForText("即将打开隐私政策")
        rule.onNodeWithText("检查更新").tap()
        rule.waitForText("已是最新版本 v1.0.0")
    }

    /**
     * Feedback with a type and a description but no title must be refused. The same form then
     * submits once the title is filled in.
     */
    @Test fun feedbackWithAnEmptyTitleIsRefusedAndAFilledOneArrives() {
        rule.onNodeWithText("反馈与建议").tap()
        rule.waitForText("提交反馈")
        rule.onNodeWithText("功能建议").tap()
        rule.onNodeWithText("描述").performTextInput("希望增加更多音效")
        rule.onNodeWithText("提交反馈").tap()
        rule.waitForText("提交失败: 标题和内容不能为空")

        rule.onNodeWithText("标题").performTextInput("音效建议")
        rule.onNodeWithText("提交反馈").tap()
        rule.waitForText("反馈已提交，感谢您的建议")
    }
}
