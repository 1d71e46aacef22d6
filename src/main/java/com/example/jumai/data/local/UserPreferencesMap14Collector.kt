package com.example.jumai.data.local

import androidx.datastore.preferences.core.Preferences

/**
 * Forwards one decoded playlist list per preferences snapshot, so every store change re-emits the
 * whole list.
 */
class UserPreferencesMap14Collector(private val collector: kotlinx.coroutines.flow.FlowCollector<List<com.example.jumai.data.model.AudioPlaylist>>) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // Playlists are stored as JSON; unreadable data yields an empty list.
    val json = value[UserPreferences.KEY_AUDIO_PLAYLISTS] ?: "[]"
    // Any decode failure, including malformed or mismatched JSON, emits an empty list instead of
    // ending the flow.
    return@emit collector.emit(try {
        kotlinx.serialization.json.Json.decodeFromString(
            kotlinx.serialization.builtins.ListSerializer(com.example.jumai.data.model.AudioPlaylist.serializer()),
            json
        )
    } catch (e: Exception) {
        emptyList()
    })
  }
}
