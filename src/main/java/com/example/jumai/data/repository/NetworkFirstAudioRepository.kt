/*
 * Holds the loaded effects in a StateFlow and copies them into AudioDatabase. loadNetworkData
 * replaces them and clears the error on success; on failure it keeps the message and may fall back
 * to the file cache. Favorites combine the stored favorite IDs with the loaded effects, so they
 * update when either one changes.
 */
package com.example.jumai.data.repository

import android.util.Log
import com.example.jumai.data.local.AudioDatabase
import com.example.jumai.data.local.UserPreferences
import com.example.jumai.data.model.AudioCategory
import com.example.jumai.data.model.AudioEffect
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * 网络优先的音效仓库：先从服务器加载音效，失败时使用本地缓存；收藏与播放次数来自 UserPreferences
 */
class NetworkFirstAudioRepository(
    private val userPreferences: UserPreferences,
    private val networkAudioRepository: NetworkAudioRepository
) {
    private val _networkEffects = MutableStateFlow<List<AudioEffect>>(emptyList())
    val networkEffects: StateFlow<List<AudioEffect>> = _networkEffects.asStateFlow()

    private val _loadError = MutableStateFlow<String?>(null)
    val loadError: StateFlow<String?> = _loadError.asStateFlow()

    /**
     * 收藏的音效：收藏 ID 中能在已加载音效里找到的那些
     */
    val favoriteAudios: Flow<List<AudioEffect>> =
        combine(userPreferences.favorites, _networkEffects) { favoriteIds, effects ->
            effects.filter { it.id in favoriteIds }
        }

    suspend fun loadNetworkData() {
        networkAudioRepository.fetchAudioEffects()
            .onSuccess { effects ->
                _networkEffects.value = effects
                // AudioDatabase only adds or replaces by ID, so an effect the server no longer
                // lists stays findable there.
                AudioDatabase.addNetworkAudioEffects(effects)
                _loadError.value = null
            }
            .onFailure { e ->
                Log.e(TAG, "加载网络音效失败: ${e.message}", e)
                // The message stays until the next success or until clearLoadError is called.
                _loadError.value = e.message ?: "加载失败"
                // 网络失败时使用本地缓存
                val cached = networkAudioRepository.cachedAudioEffects()
                // The cache fills in only when nothing is loaded yet, so a failed refresh keeps
                // the list already shown; an empty cache changes nothing.
                if (_networkEffects.value.isEmpty() && cached.isNotEmpty()) {
                    _networkEffects.value = cached
                    AudioDatabase.addNetworkAudioEffects(cached)
                }
            }
    }

    suspend fun refreshData() = loadNetworkData()

    fun clearLoadError() {
        _loadError.value = null
    }

    /**
     * IDs not in the current list are looked up in AudioDatabase, which may still hold effects
     * from earlier loads.
     */
    fun getAudioById(id: Int): AudioEffect? =
        _networkEffects.value.find { it.id == id } ?: AudioDatabase.getById(id)

    /**
     * A null category returns all favorites unfiltered.
     */
    fun getFavoriteAudiosByCategory(category: AudioCategory?): Flow<List<AudioEffect>> =
        favoriteAudios.map { favorites ->
            if (category == null) favorites else favorites.filter { it.category == category }
        }

    suspend fun toggleFavorite(audioId: Int) = userPreferences.toggleFavorite(audioId)

    suspend fun removeFavorite(audioId: Int) = userPreferences.removeFavorite(audioId)

    /**
     * Makes one removeFavorite call per ID, in list order.
     */
    suspend fun removeFavorites(audioIds: List<Int>) {
        audioIds.forEach { userPreferences.removeFavorite(it) }
    }

    suspend fun incrementPlayCount() = userPreferences.incrementPlayCount()

    private companion object {
        const val TAG = "NetworkFirstAudioRepo"
    }
}
