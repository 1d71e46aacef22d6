package com.example.jumai.data.local

import android.util.Log
import com.example.jumai.data.model.FavoriteItem
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * A favorite is unique per audioId and categoryId pair; the same audio may be favorited under
 * several categories.
 */
suspend fun UserPreferences.addFavoriteItem(audioId: Int, categoryId: String, customName: String) {
    edit { preferences ->
        val currentItemsJson = preferences[UserPreferences.KEY_FAVORITE_ITEMS] ?: "[]"
        val currentItems = try {
            // Decoding failure falls back to an empty list, so the next write drops all earlier
            // favorites.
            Json.decodeFromString<MutableList<FavoriteItem>>(currentItemsJson)
        } catch (e: Exception) {
            mutableListOf()
        }
        
        // 检查是否已存在相同的收藏
        val exists = currentItems.any { it.audioId == audioId && it.categoryId == categoryId }
        if (!exists) {
            // The id comes from the current millisecond, so two adds in the same millisecond get
            // the same id.
            val newItem = FavoriteItem(
                id = "favorite_${System.currentTimeMillis()}",
                audioId = audioId,
                categoryId = categoryId,
                timestamp = System.currentTimeMillis(),
                customName = customName,
                "default",
                0
            )
            currentItems.add(newItem)
            preferences[UserPreferences.KEY_FAVORITE_ITEMS] = Json.encodeToString(currentItems)
            Log.d("UserPreferences", "添加收藏: audioId=$audioId, categoryId=$categoryId")
        } else {
            Log.d("UserPreferences", "收藏已存在: audioId=$audioId, categoryId=$categoryId")
        }
        
        // 同时更新逗号分隔的收藏 ID 列表
        val currentFavoritesString = preferences[UserPreferences.KEY_FAVORITES] ?: ""
        // The comma list keeps one entry per audioId across all categories; non-numeric pieces are
        // dropped on read, e.g. "3,x,5" becomes {3, 5}.
        val currentFavoritesSet = if (currentFavoritesString.isEmpty()) {
            mutableSetOf<Int>()
        } else {
            currentFavoritesString.split(",").mapNotNull { it.toIntOrNull() }.toMutableSet()
        }
        // Runs even when the item already existed, so a comma list that lost this id gets it back.
        if (!currentFavoritesSet.contains(audioId)) {
            currentFavoritesSet.add(audioId)
            preferences[UserPreferences.KEY_FAVORITES] = currentFavoritesSet.joinToString(",")
        }
    }
}
