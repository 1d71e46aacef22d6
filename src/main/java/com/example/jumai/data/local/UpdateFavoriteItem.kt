package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.example.jumai.data.model.FavoriteItem

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal fun updateFavoriteItem(customName: String, colorTag: String, audioId: Int, categoryId: String, preferences: MutablePreferences) {
    val currentItemsJson = preferences[UserPreferences.KEY_FAVORITE_ITEMS] ?: "[]"
    val currentItems = try {
        // Corrupt or missing JSON yields an empty list, and with no match nothing is written back.
        Json.Default.decodeFromString<MutableList<FavoriteItem>>(currentItemsJson)
    } catch (e: Exception) {
        mutableListOf<FavoriteItem>()
    }

    // An item is identified by audio id and category id together; only the first match changes.
    val index = currentItems.indexOfFirst { it.audioId == audioId && it.categoryId == categoryId }
    if (index >= 0) {
        val item = currentItems[index]
        currentItems[index] = item.copy(customName = customName, colorTag = colorTag)
        // Writes only when an item was found, so unknown items are never added.
        preferences[UserPreferences.KEY_FAVORITE_ITEMS] = Json.Default.encodeToString<List<FavoriteItem>>(currentItems)
    }
}
