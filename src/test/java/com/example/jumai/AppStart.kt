package com.example.jumai

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/**
 * The app's start on Robolectric, as a device runs it: the Application (MyApplication, against the
 * server's stand-in that StandIn starts), then MainActivity, then the main clock run on for
 * `start.seconds` of app time. Saves target/start.png and prints the screen's
 * texts. Not one of the tests: README's start command runs it by name. Compose's test clock drives
 * the frames, so endless animations stand still.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    /**
     * A fresh Application and MainActivity for this run. Compose frames move only by the rule's
     * own clock.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        // The host's part: Robolectric's MediaPlayer plays any data source as a ten-second clip.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
        // start.seconds is in whole seconds and defaults to 4. A value that is not a number fails
        // toLong before anything runs.
        val seconds = System.getProperty("start.seconds", "4").toLong()
        // This moves only Compose's clock. The main looper and any IO work move on in settle
        // below.
        rule.mainClock.advanceTimeBy(seconds * 1000)
        // The answers of the server's stand-in arrive in real time; the looper runs on meanwhile.
        settle(2000) { false }
        // Half a second more of frames, so that state which arrived during settle is drawn before
        // the capture.
        rule.mainClock.advanceTimeBy(500)
        rule.waitForIdle()

        val bitmap = rule.onRoot().captureToImage().asAndroidBitmap()
        // The path is relative to the working directory unless app.outDir gives another folder.
        val out = File(System.getProperty("app.outDir", "target"), "start.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: ${out.absolutePath} (${bitmap.width}x${bitmap.height})")

        val texts = mutableListOf<String>()
        // Every root, unmerged: texts in dialog windows and inside merged buttons are listed too.
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { collectTexts(it, texts) }
        println("texts on the screen:")
        texts.forEach { println("  $it") }
    }

    private fun collectTexts(node: SemanticsNode, into: MutableList<String>) {
        // Text is a list, because a merged node carries its children's texts. EditableText is the
        // single value of a text field.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { into += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { into += it.text }
        node.children.forEach { collectTexts(it, into) }
    }
}
