package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.example.jumai.data.model.PlaylistGroup
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private fun applyPlaylistGroupUpdate(preferences: MutablePreferences, group: PlaylistGroup) {
    val currentGroupsJson = preferences[UserPreferences.KEY_PLAYLIST_GROUPS] ?: "[]"
    val currentGroups = try {
        Json.decodeFromString<List<PlaylistGroup>>(currentGroupsJson)
    } catch (e: Exception) {
        emptyList<PlaylistGroup>()
    }.map { if (it.id == group.id) group else it }
    val updatedGroupsJson = Json.encodeToString(currentGroups)
    preferences[UserPreferences.KEY_PLAYLIST_GROUPS] = updatedGroupsJson
}
