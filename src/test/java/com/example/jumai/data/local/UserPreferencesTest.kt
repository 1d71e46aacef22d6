package com.example.jumai.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.example.jumai.data.model.AudioCategory
import com.example.jumai.data.model.AudioSettings
import com.example.jumai.data.model.PlaybackState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserPreferencesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = UserPreferences(context)

    /** The app's one DataStore, cleared before each test; the tests share one process. */
    @Suppress("UNCHECKED_CAST")
    private fun store(): DataStore<Preferences> {
        val getter = UserPreferences.Companion::class.java.getDeclaredMethod("getDataStore", Context::class.java)
        getter.isAccessible = true
        return getter.invoke(UserPreferences.Companion, context) as DataStore<Preferences>
    }

    @Before fun clear() = runBlocking<Unit> { store().edit { it.clear() } }

    @Test fun favoritesPerCategory() = runBlocking {
        prefs.addFavoriteItem(1, "pk", "")
        prefs.addFavoriteItem(1, "welcome", "")
        prefs.addFavoriteItem(2, "pk", "")
        prefs.addFavoriteItem(2, "pk", "")
        assertEquals(3, prefs.favoriteItems.first().size)
        assertEquals(setOf(1, 2), prefs.getFavoriteIdsInCategory("pk").first())

        prefs.removeFavoriteItem(1, "pk")
        assertEquals(setOf(1, 2), prefs.favorites.first())
        prefs.removeFavoriteItem(1, "welcome")
        assertEquals(setOf(2), prefs.favorites.first())

        prefs.moveFavoriteToCategory(2, "pk", "music")
        assertEquals(setOf(2), prefs.getFavoriteIdsInCategory("music").first())
        prefs.updateFavoriteItem(2, "music", "my name", "red")
        assertEquals("my name", prefs.getFavoritesInCategory("music").first().single().customName)

        prefs.toggleFavorite(2)
        prefs.toggleFavorite(5)
        assertEquals(setOf(5), prefs.favorites.first())
        assertEquals(setOf(5), prefs.getFavoriteIdsInCategory("all").first())

        prefs.addFavoriteItem(6, "pk", "")
        prefs.moveFavoritesToCategory(listOf(5, 6), "warmup")
        assertEquals(setOf(5, 6), prefs.getFavoriteIdsInCategory("warmup").first())
    }

    @Test fun cleanupKeepsFavoritesOfEitherStore() = runBlocking {
        store().edit { it[stringPreferencesKey("favorites")] = "7,8" }
        prefs.addFavoriteItem(9, "pk", "")
        prefs.addFavoriteItem(9, "pk", "")
        prefs.cleanupInconsistentFavorites()
        assertEquals(setOf(7, 8, 9), prefs.favoriteItems.first().map { it.audioId }.toSet())
        assertEquals(setOf(7, 8), prefs.getFavoriteIdsInCategory("all").first())
        assertEquals(setOf(7, 8, 9), prefs.favorites.first())
    }

    @Test fun customCategories() = runBlocking {
        val defaults = prefs.customCategories.first()
        assertEquals(AudioCategory.entries.size, defaults.size)
        assertTrue(prefs.addCustomCategory("Mine"))
        assertFalse(prefs.addCustomCategory("mine"))
        val mine = prefs.customCategories.first().single { it.customName == "Mine" }
        assertFalse(mine.isBuiltInCategory)

        prefs.updateCustomCategory(mine.id, "Renamed", false)
        val renamed = prefs.customCategories.first().single { it.id == mine.id }
        assertEquals("Renamed", renamed.displayName)
        assertFalse(renamed.isVisible)

        assertFalse(prefs.deleteCustomCategory("pk"))
        assertTrue(prefs.deleteCustomCategory(mine.id))
        assertEquals(defaults.size, prefs.customCategories.first().size)

        prefs.setCategoryVisibility(AudioCategory.PK, false)
        assertFalse(prefs.getCategoryVisibility(AudioCategory.PK))
        prefs.resetCustomCategoriesToDefault()
        assertEquals(defaults, prefs.customCategories.first())
    }

    @Test fun oldVisibilitySettingsAreMigrated() = runBlocking {
        store().edit {
            it[booleanPreferencesKey("category_game_visible")] = false
            it[booleanPreferencesKey("category_comedy_visible")] = true
        }
        prefs.migrateOldCategorySettingsIfNeeded()
        val categories = prefs.customCategories.first()
        assertFalse(categories.single { it.category == AudioCategory.PK }.isVisible)
        assertTrue(categories.single { it.category == AudioCategory.WELCOME }.isVisible)
        assertTrue(store().data.first()[stringPreferencesKey("custom_categories")]!!.isNotBlank())
    }

    @Test fun playlistsAndGroups() = runBlocking {
        val group = prefs.createPlaylistGroup("Group")
        val other = prefs.createPlaylistGroup("Other")
        val list = prefs.createAudioPlaylist("List", groupId = group.id)
        assertEquals(listOf(list.id), prefs.playlistGroups.first().single { it.id == group.id }.playlistIds)

        prefs.updateAudioPlaylist(list.copy(items = list.items + com.example.jumai.data.model.AudioPlaylistItem(3)))
        prefs.removeAudioFromPlaylist(list.id, 4)
        assertEquals(listOf(3), prefs.audioPlaylists.first().single().items.map { it.audioId })

        prefs.movePlaylistToGroup(list.id, group.id, other.id)
        val groups = prefs.playlistGroups.first()
        assertEquals(emptyList<String>(), groups.single { it.id == group.id }.playlistIds)
        assertEquals(listOf(list.id), groups.single { it.id == other.id }.playlistIds)
        assertEquals(other.id, prefs.audioPlaylists.first().single().groupId)

        prefs.removeAudioFromAllPlaylists(3)
        assertTrue(prefs.audioPlaylists.first().single().items.isEmpty())

        prefs.deletePlaylistGroup(other.id)
        assertEquals(null, prefs.audioPlaylists.first().single().groupId)
        val second = prefs.createAudioPlaylist("Second", groupId = group.id)
        prefs.deleteAudioPlaylist(second.id)
        assertEquals(listOf(list.id), prefs.audioPlaylists.first().map { it.id })
        assertEquals(emptyList<String>(), prefs.playlistGroups.first().single().playlistIds)
    }

    @Test fun playQueue() = runBlocking {
        prefs.addToPlaylist(1)
        prefs.addToPlaylist(2)
        prefs.addToPlaylist(1)
        assertEquals(listOf(1, 2), prefs.playlistFlow.first().items.map { it.audioId })
        prefs.removeFromPlaylist(1)
        assertFalse(prefs.isInPlaylist(1))
        prefs.clearPlaylist()
        assertTrue(prefs.playlistFlow.first().items.isEmpty())
    }

    @Test fun boundsAndLooping() = runBlocking {
        assertEquals(3, prefs.favoritesGridColumns.first())
        prefs.setFavoritesGridColumns(9)
        assertEquals(6, prefs.favoritesGridColumns.first())
        prefs.setFavoritesGridColumns(2)
        assertEquals(3, prefs.favoritesGridColumns.first())
        prefs.setVolume(1.5f)
        assertEquals(1f, prefs.volume.first())
        prefs.setVolume(-0.2f)
        assertEquals(0f, prefs.volume.first())

        assertTrue(prefs.toggleAudioLooping(4))
        prefs.setAudioLooping(5, true)
        assertEquals(setOf(4, 5), prefs.audioLoopingIds.first())
        assertFalse(prefs.toggleAudioLooping(4))
        assertEquals(setOf(5), prefs.audioLoopingIds.first())
        prefs.setLooping(true)
        assertTrue(prefs.isLooping.first())
    }

    @Test fun audioSettingsAndPlaybackState() = runBlocking {
        assertEquals(AudioSettings(), prefs.audioSettings.first())
        val settings = AudioSettings(false, 0.3f, 0.9f, 0.7f, 0.5f)
        prefs.updateAudioSettings(settings)
        assertEquals(settings, prefs.audioSettings.first())

        val state = PlaybackState(isMusicPlaying = true, originalMusicVolume = 0.4f, musicAudioId = 12)
        prefs.updatePlaybackState(state)
        assertEquals(state, prefs.playbackState.first())
        prefs.updateMusicPlaying(false)
        assertEquals(PlaybackState(originalMusicVolume = 0.4f), prefs.playbackState.first())
        prefs.resetPlaybackState()
        assertEquals(PlaybackState(), prefs.playbackState.first())
    }
}
