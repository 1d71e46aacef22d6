package com.example.jumai

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.example.jumai.update.UpdateState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import com.example.jumai.ui.closeAndDrain
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun close() = rule.closeAndDrain()

    @Test fun startShowsTheSplash() {
        rule.onNodeWithText("聚麦音效助手").assertExists()
        rule.onNodeWithText("正在初始化").assertExists()
    }

    @Test fun startChecksForUpdatesAndFindsNothingNewer() {
        val updates = MyApplication.autoUpdateService
        // settle runs the main looper until the condition holds or five seconds pass. The assert
        // fails the test on a timeout.
        assertTrue(settle { updates.updateState.value == UpdateState.Idle })
        assertFalse(updates.showUpdateDialog.value)
        updates.checkManually()
        assertTrue(settle { updates.updateState.value == UpdateState.Latest })
        assertFalse(updates.showUpdateDialog.value)
        // A check that finds nothing newer leaves versionInfo null.
        assertEquals(null, updates.versionInfo.value)
    }
}
