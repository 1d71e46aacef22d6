package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.example.jumai.data.model.FavoriteItem
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 清理不一致的收藏数据（内部函数）
 */
internal suspend fun cleanupInconsistentFavorites(
    preferences: MutablePreferences
) {
    // A missing key is read as an empty string, so no ids are favourited and every stored item
    // counts as an orphan.
    val favoritesString = preferences[UserPreferences.KEY_FAVORITES] ?: ""
    val favoriteIds = if (favoritesString.isNullOrEmpty()) {
        emptySet()
    } else {
        // Non-numeric entries are dropped, so "3,x,7" gives the ids {3, 7}.
        favoritesString.split(",")
            .mapNotNull { it.toIntOrNull() }
            .toSet()
    }
    
    val itemsJson = preferences[UserPreferences.KEY_FAVORITE_ITEMS] ?: "[]"
    // Unparseable JSON is treated as an empty list, so nothing is removed and the stored value is
    // left untouched.
    val items = try {
        Json.decodeFromString<List<FavoriteItem>>(itemsJson)
    } catch (e: Exception) {
        emptyList()
    }
    
    val cleanedItems = items.filter { favoriteIds.contains(it.audioId) }
    val removedCount = items.size - cleanedItems.size
    
    if (removedCount > 0) {
        android.util.Log.w("UserPreferences", "清理了 $removedCount 个孤儿收藏项")
        // 打印被删除的孤儿收藏项
        items.filter { !favoriteIds.contains(it.audioId) }.forEach { orphanItem ->
            android.util.Log.w("UserPreferences", "删除孤儿项: audioId=${orphanItem.audioId}, categoryId=${orphanItem.categoryId}")
        }
        // Written back only when something was removed, so a clean store is never rewritten.
        preferences[UserPreferences.KEY_FAVORITE_ITEMS] = Json.encodeToString(cleanedItems)
    }
}
