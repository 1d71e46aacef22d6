package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * 清空收藏列表（内部函数）
 */
internal suspend fun clearFavorites(
    preferences: MutablePreferences
) {
    // An empty string reads back as no favourite ids; the stored favourite items are not touched
    // here.
    preferences[UserPreferences.KEY_FAVORITES] = ""
}
