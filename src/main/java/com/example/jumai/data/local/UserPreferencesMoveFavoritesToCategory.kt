package com.example.jumai.data.local

import android.util.Log

import androidx.datastore.preferences.core.MutablePreferences

import com.example.jumai.data.model.FavoriteItem

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 批量移动收藏到新分类
 */
internal suspend fun MutablePreferences.moveFavoritesToCategory(
    toCategoryId: String,
    audioIds: List<Int>
) {
    val currentItemsJson = this[UserPreferences.KEY_FAVORITE_ITEMS] ?: "[]"
    val currentItems = try {
        Json.decodeFromString<MutableList<FavoriteItem>>(currentItemsJson)
    } catch (e: Exception) {
        // Unreadable JSON counts as no favorites; nothing then moves, so the stored string is
        // never overwritten.
        mutableListOf()
    }

    var movedCount = 0
    currentItems.forEachIndexed { index, item ->
        if (audioIds.contains(item.audioId)) {
            // Replacing by index keeps the list size, so updating in place during iteration is
            // allowed.
            currentItems[index] = item.copy(categoryId = toCategoryId)
            movedCount++
        }
    }

    if (movedCount > 0) {
        this[UserPreferences.KEY_FAVORITE_ITEMS] = Json.encodeToString(currentItems)
        Log.d(
            "UserPreferences",
            "批量移动收藏: $movedCount 个音效移动到分类 $toCategoryId"
        )
    }
}
