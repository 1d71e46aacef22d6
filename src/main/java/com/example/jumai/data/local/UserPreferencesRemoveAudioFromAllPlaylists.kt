package com.example.jumai.data.local

import android.util.Log

import androidx.datastore.preferences.core.MutablePreferences

import com.example.jumai.data.model.AudioPlaylist

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 从所有播放列表中移除音效
 */
internal suspend fun MutablePreferences.removeAudioFromAllPlaylists(audioId: Int) {
    val currentPlaylistsJson = this[UserPreferences.KEY_AUDIO_PLAYLISTS] ?: "[]"
    val currentPlaylists = try {
        Json.decodeFromString<List<AudioPlaylist>>(currentPlaylistsJson)
    } catch (e: Exception) {
        emptyList()
    }

    val updatedPlaylists = currentPlaylists.map { playlist ->
        val updatedItems = playlist.items.filterNot { it.audioId == audioId }
        // Comparing sizes shows whether anything was removed, so only playlists that held audioId
        // get a new updatedAt.
        if (updatedItems.size != playlist.items.size) {
            playlist.copy(items = updatedItems, updatedAt = System.currentTimeMillis())
        } else {
            playlist
        }
    }

    // The list is written back even when no playlist changed.
    this[UserPreferences.KEY_AUDIO_PLAYLISTS] = Json.encodeToString(updatedPlaylists)
    Log.d("UserPreferences", "从所有播放列表中移除音效 $audioId")
}
