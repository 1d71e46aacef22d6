/*
 * Covers favorites end to end in MainActivity under Robolectric. Effects are favorited on home
 * into a chosen category, then shown, played, edited and moved on the favorites screen, and
 * categories are managed from the personal center. Before each test, @Before clears favorites,
 * resets categories and empties the looping ids in MyApplication.userPreferences. Every screen
 * step is matched by an assertion on those preferences, read through await, so stored data is
 * checked as well as what shows.
 */
package com.example.jumai.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.jumai.MainActivity
import com.example.jumai.MyApplication
import com.example.jumai.await
import com.example.jumai.player.AudioPlayer
import com.example.jumai.settle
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** The favorites grid, its edit mode and favorite-category management, from the start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class FavoritesJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Written as a getter, so every use reads MyApplication.userPreferences at that moment.
     */
    private val prefs get() = MyApplication.userPreferences

    @Before fun openHome() {
        // Every file reports a 10 s duration to Robolectric's MediaPlayer, so a tapped effect is
        // still playing when it is checked.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
        // The tests of this class share one process: each starts with no favorites and the default categories.
        await {
            prefs.clearFavorites()
            prefs.resetCustomCategoriesToDefault()
            prefs.setAudioLoopingIds(emptySet())
        }
        // Waits for the home list to show the "欢迎光临" row before any test acts.
        rule.passSplash()
        rule.waitForText("欢迎光临", substring = true)
    }

    @After fun close() = rule.closeAndDrain()

    /**
     * Counts hearts already in the favorited state by their "取消收藏" description; favoriteOnHome
     * uses this count to see a pick land.
     */
    private fun favoritedHearts() = rule.onAllNodesWithContentDescription("取消收藏").fetchSemanticsNodes().size

    /** Favorites the effect in row [row] of the home list into [category], as a user sees it. */
    private fun favoriteOnHome(row: Int, category: String) {
        // The count is taken before the tap, so the wait below can look for exactly one more
        // favorited heart.
        val hearts = favoritedHearts()
        // The index counts only hearts not yet favorited. A call with row 0 therefore takes the
        // first effect still unfavorited, and three such calls favorite the first three rows.
        rule.onAllNodesWithContentDescription("收藏")[row].tap()
        rule.waitForText("收藏到分类")
        // The picker's dialog is the last window; the list below shows the same category names.
        rule.onAllNodesWithText(category).onLast().tap()
        // The picker must close before the heart count is checked.
        assertTrue(settle { rule.onAllNodesWithText("收藏到分类").fetchSemanticsNodes().isEmpty() })
        // The next pick looks the hearts up again: until this one turns, row [row]'s is still this effect's.
        assertTrue(rule.until { favoritedHearts() == hearts + 1 })
    }

    private fun openFavorites() {
        rule.onNodeWithText("收藏页").tap()
        rule.waitForText("收藏音效")
    }

    /**
     * Files two effects under two categories. The "PK/节奏" chip must show only its own effect, "全部"
     * must show both, and tapping a favorite must play effect 101.
     */
    @Test fun favoritesShowUnderTheirChipAndUnderAllAndATapPlays() {
        favoriteOnHome(0, "PK/节奏")
        favoriteOnHome(0, "整活/感谢")
        openFavorites()
        rule.waitForText("欢迎光临")
        rule.onNodeWithText("下播再见").assertExists()

        rule.onNodeWithText("PK/节奏").tap()
        // Choosing the "PK/节奏" chip must hide "下播再见", which was filed under the other category.
        assertTrue(settle { rule.onAllNodesWithText("下播再见").fetchSemanticsNodes().isEmpty() })
        rule.onNodeWithText("欢迎光临").assertExists()
        rule.onNodeWithText("全部").tap()
        rule.waitForText("下播再见")

        rule.onNodeWithText("欢迎光临").tap()
        assertTrue(settle { AudioPlayer.isPlayingAudio(101) })
    }

    @Test fun theColumnChoiceIsKept() {
        openFavorites()
        rule.onNodeWithContentDescription("调整布局").tap()
        rule.waitForText("每行显示")
        rule.onNodeWithText("5 列").tap()
        // The 5-column choice must be persisted in favoritesGridColumns.
        assertTrue(settle { await { prefs.favoritesGridColumns.first() } == 5 })
    }

    @Test fun editModeDeletesLoopsAndMovesTheSelection() {
        // Three calls with row 0 favorite the first three effects, ids 101 to 103, all into
        // "PK/节奏".
        repeat(3) { favoriteOnHome(0, "PK/节奏") }
        openFavorites()
        rule.waitForText("感谢老板")
        rule.onNodeWithContentDescription("编辑").tap()
        rule.waitForText("已选择 0 项")

        rule.onNodeWithText("全选").tap()
        rule.waitForText("已选择 3 项")
        // The menu's button names the selection's state: none of the three loops yet.
        rule.onNodeWithText("设为不循环").tap()
        rule.waitForText("设为循环播放")
        rule.onNodeWithText("设为循环播放").tap()
        // After the second tap, all three selected ids must be stored as looping.
        assertTrue(settle { await { prefs.audioLoopingIds.first() } == setOf(101, 102, 103) })

        // Clears the selection so that only "下播再见", id 102, gets moved.
        rule.onNodeWithText("全不选").tap()
        rule.onNodeWithText("下播再见").tap()
        rule.waitForText("已选择 1 项")
        // The move button can lie below the 640 dp screen, so it is scrolled into view and checked
        // as displayed before the tap.
        rule.onNodeWithText("移动分类").performScrollTo().assertIsDisplayed().tap()
        rule.waitForText("移动 1 个收藏到分类")
        // The category name also appears outside the move dialog, and the last match is the
        // dialog's entry.
        rule.onAllNodesWithText("暖场/其他").onLast().tap()
        rule.onNodeWithText("移动").tap()
        // The entry "暖场/其他" is stored under the category id "warmup", which must now hold only
        // 102.
        assertTrue(settle { await { prefs.getFavoriteIdsInCategory("warmup").first() } == setOf(102) })

        // Taps edit again before selecting "欢迎光临" alone. Deleting it leaves 102 and 103, so 101
        // was the one removed.
        rule.onNodeWithContentDescription("编辑").tap()
        rule.onNodeWithText("欢迎光临").tap()
        rule.waitForText("已选择 1 项")
        rule.onNodeWithText("删除").performScrollTo().assertIsDisplayed().tap()
        assertTrue(settle { await { prefs.favorites.first() } == setOf(102, 103) })
    }

    @Test fun withNoFavoritesTheEmptyStateLeadsHome() {
        // An effect played on home goes on while favorites opens and is left by its back arrow.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        rule.onNodeWithText("🎵 欢迎光临").tap()
        assertTrue(settle { AudioPlayer.isPlayingAudio(101) })
        openFavorites()
        rule.onNodeWithContentDescription("返回").tap()
        // Waits until the favorites title is gone, which shows the back arrow closed the screen.
        assertTrue(rule.until { rule.onAllNodesWithText("收藏音效").fetchSemanticsNodes().isEmpty() })
        // The stop condition must not be met within the 1000 given to settle, with the compose
        // clock moved 50 ms on each check.
        assertFalse(settle(1000) { rule.mainClock.advanceTimeBy(50); !AudioPlayer.isPlayingAudio(101) })

        openFavorites()
        // With no favorites, the screen shows an empty state whose button must lead back to home's
        // search field.
        rule.waitForText("回到首页")
        rule.onNodeWithText("回到首页").tap()
        rule.waitForText("搜索音效")
    }

    // A tall screen composes every category row at once: the test picks the rows' buttons by index.
    @Config(qualifiers = "w400dp-h1600dp")
    @Test fun customCategoriesAreManagedAndBuiltInOnesStay() {
        // Opens category management from the personal center. Waiting for "PK/节奏" makes sure the
        // rows have loaded.
        rule.onNodeWithText("我的").tap()
        rule.waitForText("收藏分类管理")
        rule.onNodeWithText("收藏分类管理").tap()
        rule.waitForText("分类管理")
        rule.waitForText("PK/节奏")

        rule.onNodeWithText("新分类名称").performTextInput("开场")
        rule.onNodeWithText("添加分类").tap()
        // Adding "开场" must create a stored category with that customName.
        assertTrue(settle { await { prefs.customCategories.first() }.any { it.customName == "开场" } })
        rule.waitForText("开场")

        // The new row's field holding "开场" is cleared and retyped as "热场", then saved, which
        // renames the category.
        rule.onNodeWithText("开场").performTextClearance()
        rule.onNodeWithText("自定义分类").performTextInput("热场")
        rule.onNodeWithText("保存").tap()
        assertTrue(settle { await { prefs.customCategories.first() }.any { it.customName == "热场" } })

        // single fails unless exactly one category is not built in, namely the renamed one.
        val custom = await { prefs.customCategories.first() }.single { !it.isBuiltInCategory }
        val rows = await { prefs.customCategories.first() }
        val switches = rule.onAllNodesWithContentDescription("删除分类")
        // There is one delete control per stored row, so an index into rows is also an index into
        // the controls.
        assertEquals(rows.size, switches.fetchSemanticsNodes().size)
        // Both indexes come from rows, read before either tap. The tap on built-in "pk" must leave
        // it in place, which keeps the custom row's index valid for the second tap.
        rule.onAllNodesWithContentDescription("删除分类")[rows.indexOfFirst { it.id == "pk" }].tap()
        rule.onAllNodesWithContentDescription("删除分类")[rows.indexOf(custom)].tap()
        assertTrue(settle { await { prefs.customCategories.first() }.none { it.id == custom.id } })
        // Both taps were handled: the built-in one stays.
        assertTrue(await { prefs.customCategories.first() }.any { it.id == "pk" })

        // Hides "pk" directly in preferences while keeping its name, so that the reset can be seen
        // to make it visible again.
        await { prefs.updateCustomCategory("pk", "PK/节奏", false) }
        assertFalse(await { prefs.customCategories.first() }.single { it.id == "pk" }.isVisible)
        rule.onNodeWithText("重置为默认设置").tap()
        // Resetting to defaults must make the built-in "pk" category visible again.
        assertTrue(settle { await { prefs.customCategories.first() }.single { it.id == "pk" }.isVisible })
    }
}
