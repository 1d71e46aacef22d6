/*
 * Tests the stored-settings rules through the application's shared UserPreferences. It covers
 * favorites held as id and category pairs, playlists kept in step with their groups, and clamped
 * numeric settings alongside looping ids. Each test runs the store's suspending calls in
 * runBlocking and reads each flow's first value.
 */
package com.example.jumai.data.local

import com.example.jumai.MyApplication
import com.example.jumai.data.model.AudioPlaylistItem
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of the stored settings, through the app's UserPreferences. */
@RunWith(RobolectricTestRunner::class)
class UserPreferencesTest {
    private val prefs = MyApplication.userPreferences

    /** The tests of this class share one store: each starts with no favorites and no looping effects. */
    @Before fun clear() = runBlocking {
        prefs.clearFavorites()
        prefs.setAudioLoopingIds(emptySet())
    }

    @Test fun favoritesPerCategory() = runBlocking {
        prefs.addFavoriteItem(1, "pk", "")
        prefs.addFavoriteItem(1, "welcome", "")
        prefs.addFavoriteItem(2, "pk", "")
        // Adding the same id and category twice keeps one entry, so three pairs remain.
        prefs.addFavoriteItem(2, "pk", "")
        assertEquals(3, prefs.favoriteItems.first().size)
        assertEquals(setOf(1, 2), prefs.getFavoriteIdsInCategory("pk").first())

        // favorites is the set of ids across all categories, so id 1 stays while its welcome entry
        // remains.
        prefs.removeFavoriteItem(1, "pk")
        assertEquals(setOf(1, 2), prefs.favorites.first())
        prefs.removeFavoriteItem(1, "welcome")
        assertEquals(setOf(2), prefs.favorites.first())

        prefs.moveFavoriteToCategory(2, "pk", "music")
        assertEquals(setOf(2), prefs.getFavoriteIdsInCategory("music").first())

        // This removes id 2, which was in music, and adds 5. The category "all" lists every
        // favorite id.
        prefs.toggleFavorite(2)
        prefs.toggleFavorite(5)
        assertEquals(setOf(5), prefs.favorites.first())
        assertEquals(setOf(5), prefs.getFavoriteIdsInCategory("all").first())

        prefs.addFavoriteItem(6, "pk", "")
        prefs.moveFavoritesToCategory(listOf(5, 6), "warmup")
        assertEquals(setOf(5, 6), prefs.getFavoriteIdsInCategory("warmup").first())
    }

    @Test fun playlistsAndGroups() = runBlocking {
        val group = prefs.createPlaylistGroup("Group")
        val other = prefs.createPlaylistGroup("Other")
        val list = prefs.createAudioPlaylist("List", groupId = group.id)
        assertEquals(listOf(list.id), prefs.playlistGroups.first().single { it.id == group.id }.playlistIds)

        prefs.updateAudioPlaylist(list.copy(items = list.items + AudioPlaylistItem(3)))
        // Removing an id the playlist does not hold leaves its items unchanged.
        prefs.removeAudioFromPlaylist(list.id, 4)
        assertEquals(listOf(3), prefs.audioPlaylists.first().single().items.map { it.audioId })

        // Moving updates both groups' id lists and the playlist's own groupId.
        prefs.movePlaylistToGroup(list.id, group.id, other.id)
        val groups = prefs.playlistGroups.first()
        assertEquals(emptyList<String>(), groups.single { it.id == group.id }.playlistIds)
        assertEquals(listOf(list.id), groups.single { it.id == other.id }.playlistIds)
        assertEquals(other.id, prefs.audioPlaylists.first().single().groupId)

        prefs.removeAudioFromAllPlaylists(3)
        assertTrue(prefs.audioPlaylists.first().single().items.isEmpty())

        // Deleting a group keeps its playlists and clears their groupId. Deleting a playlist also
        // drops its id from its group.
        prefs.deletePlaylistGroup(other.id)
        assertEquals(null, prefs.audioPlaylists.first().single().groupId)
        val second = prefs.createAudioPlaylist("Second", groupId = group.id)
        prefs.deleteAudioPlaylist(second.id)
        assertEquals(listOf(list.id), prefs.audioPlaylists.first().map { it.id })
        assertEquals(emptyList<String>(), prefs.playlistGroups.first().single().playlistIds)
    }

    @Test fun boundsAndLooping() = runBlocking {
        // Grid columns default to 3 and are held within 3..6. Volume is held within 0..1.
        assertEquals(3, prefs.favoritesGridColumns.first())
        prefs.setFavoritesGridColumns(9)
        assertEquals(6, prefs.favoritesGridColumns.first())
        prefs.setFavoritesGridColumns(2)
        assertEquals(3, prefs.favoritesGridColumns.first())
        prefs.setVolume(1.5f)
        assertEquals(1f, prefs.volume.first())
        prefs.setVolume(-0.2f)
        assertEquals(0f, prefs.volume.first())

        // toggleAudioLooping returns the new state: true when the id is added, false when it is
        // removed.
        assertTrue(prefs.toggleAudioLooping(4))
        prefs.setAudioLooping(5, true)
        assertEquals(setOf(4, 5), prefs.audioLoopingIds.first())
        assertFalse(prefs.toggleAudioLooping(4))
        assertEquals(setOf(5), prefs.audioLoopingIds.first())
    }
}
