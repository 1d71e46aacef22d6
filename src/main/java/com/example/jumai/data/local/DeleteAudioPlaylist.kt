package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.example.jumai.data.model.AudioPlaylist
import com.example.jumai.data.model.PlaylistGroup
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 删除音频播放列表（内部函数）
 */
internal suspend fun deleteAudioPlaylist(
    preferences: MutablePreferences,
    playlistId: String
) {
    val currentPlaylistsJson = preferences[UserPreferences.KEY_AUDIO_PLAYLISTS] ?: "[]"
    val currentPlaylists = try {
        // A corrupt list decodes as empty, and the write below then overwrites the stored value
        // with "[]".
        Json.decodeFromString<List<AudioPlaylist>>(currentPlaylistsJson)
    } catch (e: Exception) {
        emptyList<AudioPlaylist>()
    }
    // The playlist is looked up before filtering because its groupId is needed afterwards to clean
    // up the group.
    val playlistToDelete = currentPlaylists.find { it.id == playlistId }
    val updatedPlaylists = currentPlaylists.filterNot { it.id == playlistId }
    preferences[UserPreferences.KEY_AUDIO_PLAYLISTS] = Json.encodeToString(updatedPlaylists)
    
    // 如果删除的列表属于某个分组，需要从分组的 playlistIds 中移除
    playlistToDelete?.let { playlist ->
        playlist.groupId?.let { groupId ->
            val currentGroupsJson = preferences[UserPreferences.KEY_PLAYLIST_GROUPS] ?: "[]"
            val currentGroups = try {
                Json.decodeFromString<List<PlaylistGroup>>(currentGroupsJson)
            } catch (e: Exception) {
                emptyList<PlaylistGroup>()
            }
            
            val updatedGroups = currentGroups.map { group ->
                if (group.id == groupId) {
                    // Only the owning group is changed; other groups that list the same id keep
                    // it.
                    group.copy(playlistIds = group.playlistIds.filter { it != playlistId })
                } else {
                    group
                }
            }
            // Runs only when the deleted playlist existed and had a groupId.
            preferences[UserPreferences.KEY_PLAYLIST_GROUPS] = Json.encodeToString(updatedGroups)
        }
    }
}
