package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.example.jumai.data.model.AudioPlaylist
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 清空播放列表：重置为默认列表（内部函数）
 */
internal suspend fun clearPlaylist(
    preferences: MutablePreferences
) {
    // The list is replaced by an empty one with the id "default" rather than having its key
    // removed, so later reads still find a playlist.
    val defaultPlaylist = AudioPlaylist(
        id = "default",
        name = "默认播放列表",
        audioItems = emptyList()
    )
    preferences[UserPreferences.KEY_PLAYLIST] = Json.encodeToString(defaultPlaylist)
    android.util.Log.d("UserPreferences", "清空播放列表")
}
