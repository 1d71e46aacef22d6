package com.example.jumai.data.local

import android.util.Log
import androidx.datastore.preferences.core.MutablePreferences
import com.example.jumai.data.model.FavoriteItem
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private fun favoriteMoveEdit(
    toCategoryId: String,
    audioId: Int,
    fromCategoryId: String
): suspend (MutablePreferences) -> Unit {
    return { pref ->
        val currentItems = pref[UserPreferences.KEY_FAVORITE_ITEMS] ?: "[]"
        // Unparseable stored JSON is treated as an empty list, so the move becomes a no-op rather
        // than throwing.
        val modifiedItems = try {
            Json.decodeFromString<List<FavoriteItem>>(currentItems).toMutableList()
        } catch (_: Exception) {
            mutableListOf()
        }

        // Only the first match in fromCategoryId moves; later duplicates stay behind.
        val index =
            modifiedItems.indexOfFirst { it.audioId == audioId && it.categoryId == fromCategoryId }
        // Nothing is written when no item matches, leaving stored JSON untouched, even if it
        // failed to parse.
        if (index >= 0) {
            // Order is preserved: the item keeps its position and only its category changes.
            modifiedItems[index] = modifiedItems[index].copy(categoryId = toCategoryId)
            pref[UserPreferences.KEY_FAVORITE_ITEMS] = Json.encodeToString(modifiedItems)
            Log.d(
                "UserPreferences",
                "移动收藏: audioId=$audioId, from=$fromCategoryId, to=$toCategoryId"
            )
        }
    }
}
