package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.example.jumai.data.model.AudioPlaylist
import com.example.jumai.data.model.PlaylistGroup
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 删除播放列表分组（内部函数）
 */
internal suspend fun deletePlaylistGroup(
    preferences: MutablePreferences,
    groupId: String
) {
    val currentGroupsJson = preferences[UserPreferences.KEY_PLAYLIST_GROUPS] ?: "[]"
    val currentGroups = try {
        // A corrupt value decodes as empty, so the write below stores "[]".
        Json.decodeFromString<List<PlaylistGroup>>(currentGroupsJson)
    } catch (e: Exception) {
        emptyList<PlaylistGroup>()
    }
    val updatedGroups = currentGroups.filterNot { it.id == groupId }
    preferences[UserPreferences.KEY_PLAYLIST_GROUPS] = Json.encodeToString(updatedGroups)
    
    // 同时从所有播放列表中移除对该分组的引用
    val currentPlaylistsJson = preferences[UserPreferences.KEY_AUDIO_PLAYLISTS] ?: "[]"
    val currentPlaylists = try {
        Json.decodeFromString<List<AudioPlaylist>>(currentPlaylistsJson)
    } catch (e: Exception) {
        emptyList<AudioPlaylist>()
    }
    // Playlists in the deleted group become ungrouped instead of being deleted, so their audio
    // items are kept.
    val updatedPlaylists = currentPlaylists.map { playlist ->
        if (playlist.groupId == groupId) {
            // Only detached playlists get a new updatedAt; all the others keep their timestamps.
            playlist.copy(groupId = null, updatedAt = System.currentTimeMillis())
        } else {
            playlist
        }
    }
    preferences[UserPreferences.KEY_AUDIO_PLAYLISTS] = Json.encodeToString(updatedPlaylists)
}
