package com.example.jumai.data.local

import com.example.jumai.data.model.PlaylistGroup
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

suspend fun UserPreferences.addPlaylistGroup(group: PlaylistGroup) {
    edit { preferences ->
        val currentGroupsJson = preferences[UserPreferences.KEY_PLAYLIST_GROUPS] ?: "[]"
        // Corrupt stored groups decode as empty, so saving a group then keeps only the new one.
        val currentGroups = try {
            Json.decodeFromString<List<PlaylistGroup>>(currentGroupsJson)
        } catch (e: Exception) {
            emptyList()
        }
        
        // No id check: adding a group twice stores two copies.
        val updatedGroups = currentGroups + group
        preferences[UserPreferences.KEY_PLAYLIST_GROUPS] = Json.encodeToString(updatedGroups)
    }
}
