package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.example.jumai.data.model.AudioPlaylist

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Always rewrites the playlist, even when the audio was absent.
 */
internal fun MutablePreferences.removeFromPlaylistEdit(audioId: Int) {
    // 获取当前播放列表
    val currentPlaylistJson = this[UserPreferences.KEY_PLAYLIST] ?: "{\"items\":[]}"
    // Corrupt JSON falls back to an empty default playlist, discarding the stored items on save.
    val currentPlaylist = try {
        Json.decodeFromString<AudioPlaylist>(currentPlaylistJson)
    } catch (_: Exception) {
        AudioPlaylist(id = "default", name = "默认播放列表", items = emptyList())
    }
    
    // 移除指定音效
    val updatedItems = currentPlaylist.items.filter { it.audioId != audioId }
    val updatedPlaylist = currentPlaylist.copy(items = updatedItems)
    
    this[UserPreferences.KEY_PLAYLIST] = Json.encodeToString(updatedPlaylist)
    android.util.Log.d("UserPreferences", "从播放列表移除: audioId=$audioId")
}
