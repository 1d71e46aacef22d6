package com.example.jumai.data.local

import com.example.jumai.data.model.AudioPlaylist
import com.example.jumai.data.model.PlaylistGroup
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Appends the playlist without checking for an existing id, so a second call with the same
 * playlist stores it twice.
 */
suspend fun UserPreferences.addAudioPlaylist(playlist: AudioPlaylist) {
    edit { preferences ->
        val currentPlaylistsJson = preferences[UserPreferences.KEY_AUDIO_PLAYLISTS] ?: "[]"
        // Unreadable stored JSON is treated as empty, so this write replaces whatever was there
        // with just the new playlist.
        val currentPlaylists = try {
            Json.decodeFromString<List<AudioPlaylist>>(currentPlaylistsJson)
        } catch (e: Exception) {
            emptyList()
        }
        
        val updatedPlaylists = currentPlaylists + playlist
        preferences[UserPreferences.KEY_AUDIO_PLAYLISTS] = Json.encodeToString(updatedPlaylists)
        
        // 更新分组
        playlist.groupId?.let { groupId ->
            val currentGroupsJson = preferences[UserPreferences.KEY_PLAYLIST_GROUPS] ?: "[]"
            val currentGroups = try {
                Json.decodeFromString<List<PlaylistGroup>>(currentGroupsJson)
            } catch (e: Exception) {
                emptyList()
            }
            
            // Only an existing group gets the id; if groupId matches no stored group, the playlist
            // is saved but no group records it.
            val updatedGroups = currentGroups.map { group ->
                if (group.id == groupId) {
                    group.copy(playlistIds = group.playlistIds + playlist.id)
                } else {
                    group
                }
            }
            preferences[UserPreferences.KEY_PLAYLIST_GROUPS] = Json.encodeToString(updatedGroups)
        }
    }
}
