package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.example.jumai.data.model.AudioPlaylist

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal fun updateAudioPlaylist(playlist: AudioPlaylist, preferences: MutablePreferences) {
    // A missing key is treated as an empty list.
    val currentPlaylistsJson = preferences[UserPreferences.KEY_AUDIO_PLAYLISTS] ?: "[]"
    val currentPlaylists = try {
        Json.Default.decodeFromString<List<AudioPlaylist>>(currentPlaylistsJson)
    } catch (e: Exception) {
        emptyList<AudioPlaylist>()
    }

    // Only replaces a playlist whose id matches; an unknown id adds nothing.
    val updatedPlaylists = currentPlaylists.map {
        if (it.id == playlist.id) playlist else it
    }

    preferences[UserPreferences.KEY_AUDIO_PLAYLISTS] = Json.Default.encodeToString<List<AudioPlaylist>>(updatedPlaylists)
}
