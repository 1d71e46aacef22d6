/*
 * Keeps the set of favorited dance titles in memory and saves it to a Preferences DataStore as one
 * JSON list of strings. initialize loads that list and should run before isFavorite, favoriteCount
 * or getFavoriteDances are relied on. If loading fails, it falls back to an empty set.
 * toggleFavorite and clearAllFavorites each follow the same order: change the set, publish a copy
 * to favoritesFlow, save to disk, then bump a Compose counter so readers recompose. Favorites are
 * keyed by title, not by any separate id.
 */
package com.example.jumai.ui.screens.zhenghua

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

import androidx.compose.runtime.mutableStateOf
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class DanceFavoritesManager(private val context: Context) {
    companion object {
        // 舞蹈收藏的 DataStore
        private val Context.danceFavoritesDataStore: DataStore<Preferences> by preferencesDataStore(name = "dance_favorites")

        /**
         * Going through applicationContext means every instance, whatever Context it was given,
         * works on the same "dance_favorites" store.
         */
        private fun Context.getDataStore(): DataStore<Preferences> = applicationContext.danceFavoritesDataStore

        private val DANCE_FAVORITES_KEY = stringPreferencesKey("dance_favorites")
    }

    // 收藏集合和更新触发器
    private val _updateTrigger = mutableStateOf(0)
    /**
     * Reading this inside a composable subscribes it to the counter, so each increment recomposes
     * it even though favoriteIds itself is not observable.
     */
    val updateTrigger: Int get() = _updateTrigger.value

    private val favoriteIds = mutableSetOf<String>()

    // 初始化状态
    private var isInitialized = false

    /**
     * 初始化收藏数据
     */
    suspend fun initialize() {
        try {
            val savedFavorites = context.getDataStore().data
                .map { preferences ->
                    val favoritesJson = preferences[DANCE_FAVORITES_KEY] ?: "[]"
                    // A missing key decodes as "[]", so a first run yields an empty list.
                    Json.decodeFromString<List<String>>(favoritesJson)
                }
                .first()

            favoriteIds.clear()
            favoriteIds.addAll(savedFavorites)
            isInitialized = true

            // 更新收藏流
            _favoritesFlow.value = favoriteIds.toSet()

            // 触发UI更新
            _updateTrigger.value += 1
        } catch (e: Exception) {
            // 初始化失败，但不阻塞应用
            favoriteIds.clear()
            // Set to true on failure as well, so it means loading finished, not that it succeeded.
            isInitialized = true


            // 更新收藏流（空集合）
            _favoritesFlow.value = emptySet()

            // 触发UI更新
            _updateTrigger.value += 1
        }
    }

    /**
     * 触发UI更新
     */
    fun triggerUIUpdate() {
        _updateTrigger.value += 1
    }
    
    // 收藏流，用于实时更新UI
    private val _favoritesFlow = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Holds toSet copies, so collectors never see later changes to favoriteIds.
     */
    val favoritesFlow: StateFlow<Set<String>> = _favoritesFlow

    /**
     * 检查是否已收藏
     */
    fun isFavorite(title: String): Boolean {
        return favoriteIds.contains(title)
    }

    /**
     * 切换收藏状态
     */
    suspend fun toggleFavorite(title: String): Boolean {
        // Example: with favorites {"A"}, toggling "A" removes it and returns false, and toggling
        // "B" adds it and returns true, leaving {"B"}.
        val newState = if (isFavorite(title)) {
            favoriteIds.remove(title)
            false
        } else {
            favoriteIds.add(title)
            true
        }
        
        // 立即更新内存中的收藏集合
        _favoritesFlow.value = favoriteIds.toSet()
        
        // 保存到持久化存储
        saveFavorites()

        // 触发UI更新
        _updateTrigger.value += 1

        return newState
    }

    /**
     * 获取收藏的舞蹈列表（用于显示）
     */
    fun getFavoriteDances(allDances: List<ZhenghuaItem>): List<ZhenghuaItem> {
        // Matching is by title, so every item that shares a favorited title is returned.
        return allDances.filter { favoriteIds.contains(it.title) }
    }

    /**
     * 获取收藏数量
     */
    val favoriteCount: Int get() = favoriteIds.size

    /**
     * 获取初始化状态
     */
    val initializationStatus: Boolean get() = isInitialized

    private suspend fun saveFavorites() {
        try {
            // Rewrites the whole list on every save. mutableSetOf keeps insertion order, so
            // {"A","B"} is stored as ["A","B"]. Errors are caught here, so the in-memory change
            // stays in place even if the write fails.
            val favoritesJson = Json.encodeToString(favoriteIds.toList())
            context.getDataStore().edit { preferences ->
                preferences[DANCE_FAVORITES_KEY] = favoritesJson
            }
        } catch (e: Exception) {
            // 保存失败，但不崩溃
        }
    }

    /**
     * 清空所有收藏
     */
    suspend fun clearAllFavorites() {
        // Saving the emptied set stores "[]", which later loads as no favorites.
        favoriteIds.clear()
        
        // 更新内存中的收藏集合
        _favoritesFlow.value = emptySet()
        
        // 保存到持久化存储
        saveFavorites()

        // 触发UI更新
        _updateTrigger.value += 1
    }
}
