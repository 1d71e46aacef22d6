package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.example.jumai.data.model.AudioPlaylist

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Overwrites any stored playlist entirely with this one.
 */
internal fun MutablePreferences.savePlaylistEdit(playlist: AudioPlaylist) {
    val playlistJson = Json.encodeToString(playlist)
    this[UserPreferences.KEY_PLAYLIST] = playlistJson
    android.util.Log.d("UserPreferences", "保存播放列表: ${playlist.items.size} 个音效")
}
