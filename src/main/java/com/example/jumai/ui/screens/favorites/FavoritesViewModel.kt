/*
 * Builds the favorites screen state by combining favorite items, network sound effects and visible
 * custom categories into one filtered list, optionally narrowed to a selected category. The init
 * block loads network data, and favoritesList recomputes whenever any of its five source flows
 * emits. Edit mode owns a selection set that bulk actions (delete, move, looping) read, and each
 * of those actions clears the selection by leaving edit mode. Playback goes through a shared
 * player object, and the id of the last effect started here decides whether onCleared releases it.
 */
package com.example.jumai.ui.screens.favorites

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.jumai.data.local.UserPreferences
import com.example.jumai.data.model.AudioCategory
import com.example.jumai.data.repository.AudioRepository
import com.example.jumai.data.repository.NetworkAudioRepository
import com.example.jumai.data.repository.NetworkFirstAudioRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * 收藏 ViewModel
 * 使用 NetworkFirstAudioRepository 统一管理数据
 */
class FavoritesViewModel(context: Context) : ViewModel() {

    private val userPreferences = UserPreferences(context)
    private val audioRepository = AudioRepository(userPreferences)
    /**
     * ignoreUnknownKeys lets network payloads carry fields the local models lack without decoding
     * failing.
     */
    private val networkAudioRepository = NetworkAudioRepository(context, Json { ignoreUnknownKeys = true })
    /**
     * Shares the same userPreferences instance that the favorites flows and category moves below
     * read and write.
     */
    private val networkFirstAudioRepository = NetworkFirstAudioRepository(userPreferences, networkAudioRepository)
    
    /**
     * A single object shared with other screens, which is why onCleared checks playedHereId before
     * releasing it.
     */
    val audioPlayer = com.example.jumai.player.AudioPlayer
    
    // 循环状态流
    val audioLoopingIds = userPreferences.audioLoopingIds
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    // 在 ViewModel 创建时加载数据
    init {
        // Properties declared below this block are initialized after it; the coroutine touches
        // only networkFirstAudioRepository, which is already set.
        viewModelScope.launch {
            // 延迟100ms后再加载
            kotlinx.coroutines.delay(100)
            networkFirstAudioRepository.loadNetworkData()
        }
    }

    // 自定义分类
    val customCategories = userPreferences.customCategories

    // 选中的分类ID
    private val _selectedCategoryId = MutableStateFlow<String?>(null)
    /**
     * Null means no category filter: favoritesList then shows favorites from every visible
     * category.
     */
    val selectedCategoryId = _selectedCategoryId.asStateFlow()

    // 已废弃，请使用 selectedCategoryId
    @Deprecated("Use selectedCategoryId instead")
    val selectedCategory = MutableStateFlow<AudioCategory?>(null).asStateFlow()

    /**
     * Turning edit mode off through toggleEditMode or exitEditMode always empties _selectedIds.
     */
    private val _isEditMode = MutableStateFlow(false)
    val isEditMode = _isEditMode.asStateFlow()

    private val _selectedIds = MutableStateFlow<Set<Int>>(emptySet())
    val selectedIds = _selectedIds.asStateFlow()

    // 收藏列表
    val favoritesList = combine(
        networkFirstAudioRepository.favoriteAudios,
        _selectedCategoryId,
        customCategories,
        userPreferences.favoriteItems,
        networkFirstAudioRepository.networkEffects
    ) { favorites, categoryId, categories, favoriteItems, networkEffects ->
        android.util.Log.d("FavoritesViewModel", "=== 收藏列表更新 ===")
        // The result is built only from favoriteItems, networkEffects and the visible categories,
        // keyed by category id.
        android.util.Log.d("FavoritesViewModel", "favorites数量: ${favorites.size}")
        android.util.Log.d("FavoritesViewModel", "favoriteItems数量: ${favoriteItems.size}")
        android.util.Log.d("FavoritesViewModel", "networkEffects数量: ${networkEffects.size}")
        
        // 获取所有可见分类的ID
        val visibleCategoryIds = categories
            .filter { it.isVisible }
            .associateBy { it.id }
        
        // 为每个分类创建一个映射：categoryId -> audioIds
        val categoryToAudioIds = favoriteItems.groupBy { it.categoryId }
            .mapValues { entry -> entry.value.map { it.audioId }.toSet() }
        
        // 为每个音频ID创建一个映射：audioId -> categoryId
        val audioToCategoryId = favoriteItems.associateBy({ it.audioId }, { it.categoryId })
        
        // If one audioId appears in several favorite items, audioToCategoryId keeps the last
        // item's category, while categoryToAudioIds lists the id under each of them.
        favoriteItems.forEach { item ->
            android.util.Log.d("FavoritesViewModel", "音频 ${item.audioId} 分配到分类: ${item.categoryId}")
        }
        
        // 获取所有收藏的音频ID集合
        val allFavoriteAudioIds = favoriteItems.map { it.audioId }.toSet()
        
        // 从网络数据中获取所有收藏的音效
        val allFavoriteAudios = networkEffects.filter { audio ->
            allFavoriteAudioIds.contains(audio.id)
        }
        // Keeps networkEffects order; a favorited id with no matching network effect is silently
        // absent from every result.
        android.util.Log.d("FavoritesViewModel", "从网络数据中找到的收藏音效数量: ${allFavoriteAudios.size}")
        
        when {
            // A selected id that is hidden or unknown yields an empty list rather than falling
            // back to all favorites.
            categoryId != null -> {
                // 按自定义分类筛选
                val category = visibleCategoryIds[categoryId]
                if (category != null) {
                    // A visible category with no favorite items gives an empty set, so the
                    // filtered list is empty.
                    val audioIdsInCategory = categoryToAudioIds[categoryId] ?: emptySet()
                    android.util.Log.d("FavoritesViewModel", "分类 $categoryId 包含音效ID: $audioIdsInCategory")
                    // 只返回该分类中的音效
                    allFavoriteAudios.filter { it.id in audioIdsInCategory }.also {
                        android.util.Log.d("FavoritesViewModel", "过滤后音效数量: ${it.size}")
                    }
                } else {
                    emptyList()
                }
            }
            else -> {
                // 显示所有可见自定义分类中的收藏和内置分类的收藏
                allFavoriteAudios.filter { audio ->
                    val mappedCategoryId = audioToCategoryId[audio.id]
                    // Example: an audio mapped to "c1" shows only if "c1" is visible; an unmapped
                    // audio whose category name is "X" needs key "x" to be visible and flagged as
                    // built-in.
                    if (mappedCategoryId != null) {
                        // 有分类映射，检查该分类是否可见
                        visibleCategoryIds.containsKey(mappedCategoryId)
                    } else {
                        // 没有分类映射，按音频自身的内置分类判断
                        val audioCategoryName = audio.category.name.lowercase()
                        // 检查该内置分类是否可见
                        visibleCategoryIds.containsKey(audioCategoryName) && 
                        visibleCategoryIds[audioCategoryName]?.isBuiltInCategory == true
                    }
                }
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // 正在播放的音效ID
    val currentPlayingId = audioPlayer.currentPlayingId

    // 列数设置
    val gridColumns = userPreferences.favoritesGridColumns

    /**
     * Each call creates a new StateFlow in viewModelScope; the string goes through
     * AudioCategory.fromString rather than the custom-category ids used by favoritesList.
     */
    fun getFavoritesByCategory(categoryId: String) = 
        networkFirstAudioRepository.getFavoriteAudiosByCategory(
            AudioCategory.fromString(categoryId)
        ).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun selectCategoryById(categoryId: String?) {
        _selectedCategoryId.value = categoryId
    }

    @Deprecated("Use selectCategoryById instead")
    fun selectCategory(category: AudioCategory?) {
        // Lowercasing the enum name produces the same key shape that favoritesList uses for
        // built-in categories.
        _selectedCategoryId.value = category?.name?.lowercase()
    }

    fun toggleEditMode() {
        // Entering edit mode keeps the current selection; only leaving it clears the selection.
        _isEditMode.value = !_isEditMode.value
        if (!_isEditMode.value) {
            _selectedIds.value = emptySet()
        }
    }

    fun exitEditMode() {
        _isEditMode.value = false
        _selectedIds.value = emptySet()
    }

    fun toggleSelection(audioId: Int) {
        // A new set is assigned because StateFlow compares by equality, so mutating the held set
        // in place would emit nothing.
        val current = _selectedIds.value.toMutableSet()
        if (current.contains(audioId)) {
            current.remove(audioId)
        } else {
            current.add(audioId)
        }
        _selectedIds.value = current
    }

    fun selectAll() {
        // Uses the currently displayed list, so with a category filter only that category's items
        // are selected.
        _selectedIds.value = favoritesList.value.map { it.id }.toSet()
    }

    fun deselectAll() {
        _selectedIds.value = emptySet()
    }

    fun deleteSelected() {
        viewModelScope.launch {
            // The selection is read when the coroutine runs, and edit mode is left only after
            // removal returns; if removal throws, the selection stays.
            networkFirstAudioRepository.removeFavorites(_selectedIds.value.toList())
            exitEditMode()
        }
    }

    // 本页最后开始播放的音效
    private var playedHereId: Int? = null

    fun togglePlay(audioId: Int) {
        viewModelScope.launch {
            // If the id is not found, nothing plays, playedHereId is unchanged and the play count
            // is not incremented.
            val audio = networkFirstAudioRepository.getAudioById(audioId)
            audio?.let {
                audioPlayer.play(audioId, it.audioUrl)
                // Remembered so that onCleared stops playback only when this screen started it.
                playedHereId = audioId
                networkFirstAudioRepository.incrementPlayCount()
            }
        }
    }

    fun removeFavorite(audioId: Int) {
        viewModelScope.launch {
            networkFirstAudioRepository.removeFavorite(audioId)
        }
    }

    fun setGridColumns(columns: Int) {
        viewModelScope.launch {
            userPreferences.setFavoritesGridColumns(columns)
        }
    }

    fun moveToCategory(audioId: Int, targetCategoryId: String) {
        viewModelScope.launch {
            // 获取当前收藏项的分类ID，如果为 null 则使用 "all"
            val favoriteItems = userPreferences.favoriteItems.first()
            val currentItem = favoriteItems.find { it.audioId == audioId }
            val currentCategoryId = currentItem?.categoryId ?: "all"

            // 使用 moveFavoriteToCategory 来移动单个收藏项
            userPreferences.moveFavoriteToCategory(audioId, currentCategoryId, targetCategoryId)
        }
    }

    /**
     * 批量移动选中的音效到指定分类
     */
    fun moveSelectedToCategory(targetCategoryId: String) {
        viewModelScope.launch {
            val selectedIds = _selectedIds.value.toList()
            // With an empty selection nothing is moved and edit mode stays on.
            if (selectedIds.isNotEmpty()) {
                userPreferences.moveFavoritesToCategory(selectedIds, targetCategoryId)
                exitEditMode()
            }
        }
    }

    /**
     * 检查音频是否设置了循环播放
     */
    fun isAudioLooping(audioId: Int): Boolean {
        // Reads the cached StateFlow value; before any collector has subscribed, it is the initial
        // empty set, so this returns false.
        return audioLoopingIds.value.contains(audioId)
    }

    /**
     * 设置选中的音效为循环播放或关闭循环
     * @param isLooping true=设置为循环播放，false=关闭循环播放
     */
    fun setLoopingForSelected(isLooping: Boolean) {
        viewModelScope.launch {
            val selectedIds = _selectedIds.value.toList()
            if (selectedIds.isNotEmpty()) {
                // Ids are written one at a time; an exception stops the remaining ids, keeps the
                // earlier writes and is only logged.
                try {
                    // 对选中的音频设置循环状态
                    selectedIds.forEach { audioId ->
                        userPreferences.setAudioLooping(audioId, isLooping)
                    }
                    android.util.Log.d(
                        "FavoritesViewModel",
                        "批量设置循环状态: $isLooping, 音效数量: ${selectedIds.size}"
                    )
                } catch (e: Exception) {
                    android.util.Log.e("FavoritesViewModel", "批量设置循环状态失败: ${e.message}", e)
                }
            }
        }
    }

    /**
     * 获取选中音效中循环状态的统计
     * @return null=没有选中，true=全部循环，false=全部不循环，null=混合状态
     */
    fun getSelectedLoopingState(): Boolean? {
        val selectedIds = _selectedIds.value
        // Example: selected {1,2,3} with only 1 looping gives loopingCount 1, so the result is
        // null (mixed); with none looping it is false.
        if (selectedIds.isEmpty()) return null
        
        var loopingCount = 0
        selectedIds.forEach { audioId ->
            if (audioLoopingIds.value.contains(audioId)) {
                loopingCount++
            }
        }
        
        return when {
            loopingCount == 0 -> false      // 全部不循环
            loopingCount == selectedIds.size -> true  // 全部循环
            else -> null                    // 混合状态
        }
    }

    override fun onCleared() {
        // playedHereId is set only in togglePlay, so if nothing was played from this screen, the
        // player is left untouched.
        super.onCleared()
        // The player is shared by every screen: only an effect this screen started is stopped, and
        // playback started elsewhere goes on.
        if (playedHereId != null && audioPlayer.currentPlayingId.value == playedHereId) audioPlayer.release()
    }
}
