/*
 * Gives the app one entry point for audio data by passing calls through to three sources.
 * ApiService handles remote category, list and search requests, and each one fetches a fresh
 * access token first. AudioDatabase supplies local lookups and holds the network effects added
 * here. UserPreferences holds favorites, favorite items and the play count as Flows. The favorite
 * Flows are mapped against AudioDatabase lookups, so those lists are recomputed whenever the
 * stored favorites emit.
 */
package com.example.jumai.data.repository

import com.example.jumai.data.local.AudioDatabase
import com.example.jumai.data.local.UserPreferences
import com.example.jumai.data.model.AudioCategory
import com.example.jumai.data.model.AudioEffect
import com.example.jumai.data.model.FavoriteItem
import com.example.jumai.network.ApiConfig
import com.example.jumai.network.ApiService
import com.example.jumai.network.AudioEffectCategoryData
import com.example.jumai.network.AudioItemData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 音频数据仓库
 *
 * 管理音频数据的访问和收藏功能
 */
class AudioRepository(private val userPreferences: UserPreferences) {

    // ========== 音频列表 API ==========

    /**
     * 获取音频效果分类列表
     */
    suspend fun getAudioCategoriesFromApi(): Result<List<AudioEffectCategoryData>> {
        // The token is fetched on every call and never cached here, and the Result from ApiService
        // is returned unchanged.
        val token = ApiService.getValidAccessToken()
        return ApiService.getAudioCategories(token)
    }

    /**
     * 获取音频效果列表
     * @param categoryId 可选的分类ID
     * @param page 页码
     * @param limit 每页数量
     */
    suspend fun getAudioListFromApi(
        categoryId: String? = null,
        page: Int = ApiConfig.Pagination.DEFAULT_PAGE,
        limit: Int = ApiConfig.Pagination.DEFAULT_LIMIT
    ): Result<List<AudioItemData>> {
        val token = ApiService.getValidAccessToken()
        // Result.map changes only a success: a null list becomes an empty one, so callers cannot
        // tell a missing list from an empty page. A failure passes through as it is.
        return ApiService.getAudioList(categoryId, page, limit, token).map { data ->
            data.list ?: emptyList()
        }
    }

    /**
     * 搜索音频效果
     */
    suspend fun searchAudioFromApi(
        query: String
    ): Result<List<AudioItemData>> {
        val token = ApiService.getValidAccessToken()
        // Search uses the same token and null-list handling as the list request above.
        return ApiService.searchAudioEffects(query, token).map { data ->
            data.list ?: emptyList()
        }
    }

    // ========== 音频列表 ==========

    /**
     * 获取所有音频（本地 + 网络）
     */
    fun getAllAudio(): List<AudioEffect> {
        // This list comes from getAllAudioEffectsWithNetwork, but the favorite lookups below
        // filter getAllAudioEffects.
        return AudioDatabase.getAllAudioEffectsWithNetwork()
    }

    /**
     * 按分类获取音频
     */
    fun getAudioByCategory(category: AudioCategory): List<AudioEffect> {
        return AudioDatabase.getByCategory(category)
    }

    /**
     * 根据 ID 获取音频
     */
    fun getAudioById(id: Int): AudioEffect? {
        return AudioDatabase.getById(id)
    }

    /**
     * 搜索音频
     */
    fun searchAudio(query: String): List<AudioEffect> {
        return AudioDatabase.searchByName(query)
    }

    // ========== 收藏管理 ==========

    /**
     * 获取收藏 ID 列表
     */
    fun getFavoriteIds(): Flow<Set<Int>> {
        return userPreferences.favorites
    }

    /**
     * 获取收藏的音频列表
     */
    fun getFavoriteAudios(): Flow<List<AudioEffect>> {
        // The list follows the order of getAllAudioEffects, not the order of the set. Favorite IDs
        // with no matching effect are dropped without notice.
        return userPreferences.favorites.map { favoriteIds ->
            AudioDatabase.getAllAudioEffects().filter { it.id in favoriteIds }
        }
    }

    /**
     * 获取指定分类的收藏音频
     */
    fun getFavoriteAudiosByCategory(category: AudioCategory?): Flow<List<AudioEffect>> {
        return userPreferences.favorites.map { favoriteIds ->
            val allAudios = AudioDatabase.getAllAudioEffects()
            val favoriteAudios = allAudios.filter { it.id in favoriteIds }

            // A null category means no filter. For example, with favorites {1, 2} where effect 1
            // is in category A and effect 2 in B, null yields both effects and A yields only
            // effect 1.
            if (category == null) {
                favoriteAudios
            } else {
                favoriteAudios.filter { it.category == category }
            }
        }
    }

    /**
     * 添加收藏
     */
    suspend fun addFavorite(audioId: Int) {
        userPreferences.addFavorite(audioId)
    }

    /**
     * 取消收藏
     */
    suspend fun removeFavorite(audioId: Int) {
        userPreferences.removeFavorite(audioId)
    }

    /**
     * 切换收藏状态
     */
    suspend fun toggleFavorite(audioId: Int) {
        userPreferences.toggleFavorite(audioId)
    }

    /**
     * 批量移除收藏
     */
    suspend fun removeFavorites(audioIds: List<Int>) {
        // IDs are removed one after another, with one suspend call each. An empty list does
        // nothing. If a call throws, the IDs removed before it stay removed and the rest are left
        // untouched.
        audioIds.forEach { id ->
            userPreferences.removeFavorite(id)
        }
    }

    /**
     * 检查是否已收藏
     */
    fun isFavorite(audioId: Int): Flow<Boolean> {
        // A new Boolean is emitted on every change to the favorites set, even when this ID's state
        // has not changed.
        return userPreferences.favorites.map { it.contains(audioId) }
    }

    /**
     * 获取收藏数量
     */
    fun getFavoriteCount(): Flow<Int> {
        // The count is the size of the ID set, so it does not count favorite items that sit in
        // several categories.
        return userPreferences.favorites.map { it.size }
    }

    // ========== 数据统计 ==========

    /**
     * 增加播放次数
     */
    suspend fun incrementPlayCount() {
        userPreferences.incrementPlayCount()
    }

    /**
     * 获取播放次数
     */
    fun getPlayCount(): Flow<Int> {
        return userPreferences.playCount
    }

    // ========== FavoriteItem 数据库扩展 ==========

    /**
     * 获取收藏项列表（带分类信息）
     */
    fun getFavoriteItems(): Flow<List<FavoriteItem>> {
        return userPreferences.favoriteItems
    }

    /**
     * 获取指定分类的收藏音频
     */
    fun getFavoriteAudiosByCategory(categoryId: String): Flow<List<AudioEffect>> {
        // This overload takes a String ID, so a literal null argument resolves to the
        // AudioCategory? overload above. Results follow the order of the favorite items, and
        // mapNotNull drops items whose audioId getById cannot resolve.
        return userPreferences.getFavoritesInCategory(categoryId).map { favoriteItems ->
            favoriteItems.mapNotNull { item ->
                AudioDatabase.getById(item.audioId)
            }
        }
    }

    /**
     * 添加收藏到分类
     */
    suspend fun addFavoriteToCategory(audioId: Int, categoryId: String, customName: String = "") {
        // customName defaults to an empty string, which is passed to UserPreferences as is.
        userPreferences.addFavoriteItem(audioId, categoryId, customName)
    }

    /**
     * 从指定分类移除收藏
     */
    suspend fun removeFavoriteFromCategory(audioId: Int, categoryId: String? = null) {
        // A null categoryId is passed through, and UserPreferences decides what it means.
        userPreferences.removeFavoriteItem(audioId, categoryId)
    }

    /**
     * 移动收藏到新分类
     */
    suspend fun moveFavoriteToCategory(audioId: Int, fromCategoryId: String, toCategoryId: String) {
        userPreferences.moveFavoriteToCategory(audioId, fromCategoryId, toCategoryId)
    }

    /**
     * 更新收藏项信息
     */
    suspend fun updateFavoriteItem(
        audioId: Int,
        categoryId: String,
        customName: String = "",
        colorTag: String = "default"
    ) {
        userPreferences.updateFavoriteItem(audioId, categoryId, customName, colorTag)
    }

    /**
     * 迁移旧数据到新结构
     */
    suspend fun migrateToFavoriteItems() {
        userPreferences.migrateToFavoriteItems()
    }

    // ========== 网络音频数据管理 ==========

    /**
     * 添加网络音频效果到本地数据库
     * @param audioEffects 网络获取的音频效果列表
     */
    suspend fun addNetworkAudioEffects(audioEffects: List<AudioEffect>) {
        // 为网络音频分配新的ID，避免与本地冲突
        val maxLocalId = AudioDatabase.getAllAudioEffects().maxOfOrNull { it.id } ?: 0
        // IDs continue past the highest ID from getAllAudioEffects, in input order: if that
        // maximum is 12, three effects get 13, 14 and 15. With no such effects the base is 0, so
        // the first one gets 1. Earlier batches are in getAllAudioEffects too, so a second batch
        // continues after them.
        val networkAudioEffectsWithNewIds = audioEffects.mapIndexed { index, effect ->
            effect.copy(id = maxLocalId + index + 1)
        }
        // The renumbered copies are stored, so the IDs on the incoming objects are ignored.
        AudioDatabase.addNetworkAudioEffects(networkAudioEffectsWithNewIds)
    }

    /**
     * 清空网络音频数据
     */
    suspend fun clearNetworkAudioEffects() {
        AudioDatabase.clearNetworkAudioEffects()
    }

    /**
     * 获取所有网络音频效果
     */
    fun getNetworkAudioEffects(): List<AudioEffect> {
        // Only the network effects are returned, unlike getAllAudio, which uses the combined
        // lookup.
        return AudioDatabase.getNetworkAudioEffectsList()
    }
}
