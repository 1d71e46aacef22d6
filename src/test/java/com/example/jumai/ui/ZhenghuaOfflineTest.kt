/*
 * Checks that when every API call is refused, the dance page shows the load error together with
 * its local fallback data. The server address is set once in a class-level setup, which runs
 * before the rule launches the activity for any test; the test then passes the splash, opens the
 * page, waits for both messages and looks for a local dance.
 */
package com.example.jumai.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import com.example.jumai.MainActivity
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** With the server down, the dance page says so and shows the app's local dances. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ZhenghuaOfflineTest {
    companion object {
        // Nothing listens on this port of this machine: every call of the app is refused.
        @JvmStatic @BeforeClass fun serverDown() {
            // System properties last for the whole JVM, so later test classes in the same process
            // also see this address unless they set it again.
            System.setProperty("jumai.api.base", "http://127.0.0.1:9")
        }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun close() = rule.closeAndDrain()

    @Test fun theLoadErrorShowsWithTheLocalData() {
        rule.passSplash()
        rule.waitForText("正滑")
        rule.onNodeWithText("正滑").tap()
        rule.waitForText("(已使用本地数据作为备用)", substring = true)
        rule.waitForText("加载失败: 网络连接失败", substring = true)
        // performScrollToNode fails when no child matches, so this checks that the local dance is
        // in the scrollable list, even when it is off screen.
        rule.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performScrollToNode(hasText("海草舞", substring = true))
    }
}
