package com.example.jumai.data.local

import android.util.Log
import androidx.datastore.preferences.core.Preferences
import com.example.jumai.data.model.AudioPlaylist
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json

class UserPreferencesFlowMap12Collector(
    private val downstream: FlowCollector<AudioPlaylist>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val preferences = value
        val playlistJson = preferences.get(UserPreferences.Companion.KEY_PLAYLIST)
        // With nothing stored, an empty playlist with id "default" stands in, identical to the
        // parse-failure fallback below.
        val playlist = if (playlistJson.isNullOrBlank()) {
            AudioPlaylist(
                id = "default",
                name = "默认播放列表",
                items = emptyList()
            )
        } else {
            try {
                Json.decodeFromString<AudioPlaylist>(playlistJson)
            } catch (e: Exception) {
                Log.e("UserPreferences", "解析播放列表失败", e)
                AudioPlaylist(
                    id = "default",
                    name = "默认播放列表",
                    items = emptyList()
                )
            }
        }
        downstream.emit(playlist)
    }
}
