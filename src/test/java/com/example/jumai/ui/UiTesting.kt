package com.example.jumai.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import com.example.jumai.settle
import org.junit.Assert.assertTrue

/**
 * Taps a node through its click action: Robolectric injects no touches into dialog windows, and
 * drawers and dialogs are where much of the app's choosing happens.
 */
fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

/** Runs the app (looper and compose clock) until [text] shows, for up to 10 s. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) {
    assertTrue("waiting for $text", settle(10_000) {
        // Each try moves the compose clock 50 ms, so animations and delayed work advance between
        // checks.
        mainClock.advanceTimeBy(50)
        onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    })
}

/** Whether a node with this content description shows. */
fun ComposeTestRule.described(description: String) = onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()

/** Runs the app (looper and compose clock) until [condition] holds, for up to 10 s. */
fun ComposeTestRule.until(condition: () -> Boolean): Boolean = settle(10_000) {
    mainClock.advanceTimeBy(50)
    condition()
}

/** Goes past the splash (one 2.5 s progress cycle) to the app's first screen. */
fun ComposeTestRule.passSplash() {
    // 3000 ms covers the 2.5 s cycle with 0.5 s to spare.
    mainClock.advanceTimeBy(3000)
    waitForIdle()
}

/**
 * Ends the Activity and lets the app's pending main-thread work finish (ViewModels releasing the
 * player, DataStore edits run in their caller's context), so none is cut off when Robolectric
 * resets the looper for the next test of the class.
 */
fun <A : ComponentActivity> AndroidComposeTestRule<ActivityScenarioRule<A>, A>.closeAndDrain() {
    settle(1000) {
        mainClock.advanceTimeBy(50)
        waitForIdle()
        // Always false: the whole 1 s runs, draining work rather than waiting for a condition.
        false
    }
    activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
    // Another 1 s for the work that destroying the Activity posts.
    settle(1000) { false }
}
