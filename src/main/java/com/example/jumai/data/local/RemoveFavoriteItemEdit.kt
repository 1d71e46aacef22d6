package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.example.jumai.data.model.FavoriteItem

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Drops this audio from the favorite items, scoped to one category when given, and clears its id
 * from the comma-separated favorites list only once no category still holds it.
 */
internal fun MutablePreferences.removeFavoriteItemEdit(categoryId: String?, audioId: Int) {
    // 获取当前收藏项目列表
    val currentItemsJson = get(UserPreferences.KEY_FAVORITE_ITEMS) ?: "[]"
    // Unreadable JSON is treated as an empty list, so the next successful removal overwrites it.
    val currentItems = try {
        Json.decodeFromString<MutableList<FavoriteItem>>(currentItemsJson)
    } catch (_: Exception) {
        mutableListOf()
    }
    
    // 移除指定项目
    val removed = if (categoryId != null) {
        currentItems.removeAll { it.audioId == audioId && it.categoryId == categoryId }
    } else {
        // 如果没有指定分类，移除所有该音效的收藏
        currentItems.removeAll { it.audioId == audioId }
    }
    
    // Stored JSON is rewritten only when something was removed; otherwise the key stays untouched.
    if (removed) {
        this[UserPreferences.KEY_FAVORITE_ITEMS] = Json.encodeToString(currentItems)
    }

    // 该音效不再有任何分类的收藏时，才从收藏ID列表中移除
    val hasOtherCategories = currentItems.any { it.audioId == audioId }
    if (!hasOtherCategories) {
        val currentFavoritesString = this[UserPreferences.KEY_FAVORITES] ?: ""
        // Non-numeric entries are dropped; an empty result is written back as "" rather than a
        // removed key.
        val currentFavoritesSet = if (currentFavoritesString.isEmpty()) mutableSetOf()
        else currentFavoritesString.split(",").mapNotNull { it.toIntOrNull() }.toMutableSet()

        if (currentFavoritesSet.contains(audioId)) {
            currentFavoritesSet.remove(audioId)
            this[UserPreferences.KEY_FAVORITES] = if (currentFavoritesSet.isNotEmpty()) {
                currentFavoritesSet.joinToString(",")
            } else {
                ""
            }
        }
    }
}
