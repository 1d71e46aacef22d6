package com.example.jumai.data.local

import androidx.datastore.preferences.core.Preferences
import com.example.jumai.data.model.PlaylistGroup
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json

class UserPreferencesFlowMap13Collector(
    private val downstream: FlowCollector<List<PlaylistGroup>>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val preferences = value
        // An absent key is treated as an empty JSON array, so it decodes to an empty list without
        // a special branch.
        val groupsJson = preferences.get(UserPreferences.Companion.KEY_PLAYLIST_GROUPS)
            ?: "[]"
        // A blank or malformed value fails decoding and also yields an empty list.
        val groups = try {
            Json.decodeFromString<MutableList<PlaylistGroup>>(groupsJson)
        } catch (e: Exception) {
            emptyList<PlaylistGroup>()
        }
        downstream.emit(groups)
    }
}
