package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.example.jumai.data.model.AudioPlaylist
import com.example.jumai.data.model.PlaylistGroup

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 移动播放列表到指定分组
 */
internal suspend fun MutablePreferences.movePlaylistToGroup(
    playlistId: String,
    toGroupId: String,
    fromGroupId: String
) {
    val currentPlaylistsJson = this[UserPreferences.KEY_AUDIO_PLAYLISTS] ?: "[]"
    val currentPlaylists = try {
        Json.decodeFromString<List<AudioPlaylist>>(currentPlaylistsJson)
    } catch (e: Exception) {
        emptyList()
    }

    // 更新播放列表
    val updatedPlaylists = currentPlaylists.map { playlist ->
        if (playlist.id == playlistId) {
            // Only the matching playlist is re-stamped; an unknown id leaves every playlist
            // unchanged but still rewrites the stored JSON.
            playlist.copy(groupId = toGroupId, updatedAt = System.currentTimeMillis())
        } else {
            playlist
        }
    }
    this[UserPreferences.KEY_AUDIO_PLAYLISTS] = Json.encodeToString(updatedPlaylists)

    // 从原分组移除并加入目标分组
    val currentGroupsJson = this[UserPreferences.KEY_PLAYLIST_GROUPS] ?: "[]"
    val currentGroups = try {
        Json.decodeFromString<List<PlaylistGroup>>(currentGroupsJson)
    } catch (e: Exception) {
        emptyList()
    }

    // Group membership is updated whether or not a playlist matched: the id is dropped from the
    // fromGroupId group and appended to the end of the toGroupId group.
    val updatedGroups = currentGroups.map { group ->
        when (group.id) {
            fromGroupId -> group.copy(playlistIds = group.playlistIds.filterNot { it == playlistId })
            toGroupId -> group.copy(playlistIds = group.playlistIds + playlistId)
            else -> group
        }
    }
    this[UserPreferences.KEY_PLAYLIST_GROUPS] = Json.encodeToString(updatedGroups)
}
