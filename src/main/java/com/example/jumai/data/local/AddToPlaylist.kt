package com.example.jumai.data.local

import android.util.Log
import com.example.jumai.data.model.AudioPlaylist
import com.example.jumai.data.model.AudioPlaylistItem
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

suspend fun UserPreferences.addToPlaylist(audioId: Int) {
    edit { preferences ->
        val currentPlaylistJson = preferences[UserPreferences.KEY_PLAYLIST] ?: "{\"items\":[]}"
        val currentPlaylist = try {
            Json.decodeFromString<AudioPlaylist>(currentPlaylistJson)
        } catch (e: Exception) {
            // Used only when decoding fails; the next write replaces the stored value with this
            // default playlist.
            AudioPlaylist(
                id = "default",
                name = "默认播放列表",
                items = emptyList()
            )
        }
        
        // 检查是否已存在相同的音效
        val exists = currentPlaylist.items.any { it.audioId == audioId }
        // An audioId appears at most once; repeat adds keep the first addedAt.
        if (!exists) {
            val newItem = AudioPlaylistItem(
                audioId = audioId,
                addedAt = System.currentTimeMillis()
            )
            val updatedPlaylist = currentPlaylist.copy(
                items = currentPlaylist.items + newItem
            )
            preferences[UserPreferences.KEY_PLAYLIST] = Json.encodeToString(updatedPlaylist)
            Log.d("UserPreferences", "添加到播放列表: audioId=$audioId")
        } else {
            Log.d("UserPreferences", "音效已在播放列表中: audioId=$audioId")
        }
    }
}
