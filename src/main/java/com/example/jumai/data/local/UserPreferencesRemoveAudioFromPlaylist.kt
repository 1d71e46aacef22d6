package com.example.jumai.data.local

import android.util.Log

import androidx.datastore.preferences.core.MutablePreferences

import com.example.jumai.data.model.AudioPlaylist

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 从播放列表中移除音效
 */
internal suspend fun MutablePreferences.removeAudioFromPlaylist(playlistId: String, audioId: Int) {
    val currentPlaylistsJson = this[UserPreferences.KEY_AUDIO_PLAYLISTS] ?: "[]"
    val currentPlaylists = try {
        Json.decodeFromString<List<AudioPlaylist>>(currentPlaylistsJson)
    } catch (e: Exception) {
        emptyList()
    }

    val updatedPlaylists = currentPlaylists.map { playlist ->
        if (playlist.id == playlistId) {
            // Every entry with this audioId is removed, not just the first.
            val updatedItems = playlist.items.filterNot { it.audioId == audioId }
            // updatedAt is refreshed even if audioId was absent, unlike the all-playlists removal,
            // which stamps only changed playlists.
            playlist.copy(items = updatedItems, updatedAt = System.currentTimeMillis())
        } else {
            playlist
        }
    }

    this[UserPreferences.KEY_AUDIO_PLAYLISTS] = Json.encodeToString(updatedPlaylists)
    Log.d("UserPreferences", "从播放列表 $playlistId 中移除音效 $audioId")
}
