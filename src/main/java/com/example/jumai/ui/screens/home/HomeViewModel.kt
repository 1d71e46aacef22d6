/*
 * Backs the home screen with sound-effect lists fetched from the server and with user state read
 * from and written to UserPreferences. Category and list loads go through AudioRepository, and
 * each result is mapped into AudioEffect values in _apiAudioList, which the UI sees as audioList.
 * Category changes and searches cancel the previous list load held in listLoadJob before starting
 * a new one. Playback and play-list actions first look an id up in that list and then in
 * networkFirstAudioRepository, and they copy a found effect into AudioDatabase before storing its
 * id. Load and play failures reach the UI as the networkError message.
 */
package com.example.jumai.ui.screens.home

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.jumai.MyApplication
import com.example.jumai.cache.CacheState
import com.example.jumai.data.local.AudioDatabase
import com.example.jumai.data.local.UserPreferences
import com.example.jumai.data.model.AudioCategory
import com.example.jumai.data.model.AudioEffect
import com.example.jumai.data.model.AudioPlaylist
import com.example.jumai.data.model.AudioPlaylistItem
import com.example.jumai.data.model.PlaylistGroup
import com.example.jumai.data.repository.AudioRepository
import com.example.jumai.data.repository.NetworkAudioRepository
import com.example.jumai.data.repository.NetworkFirstAudioRepository
import com.example.jumai.data.repository.UserRepository
import com.example.jumai.network.AudioCategoryData
import com.example.jumai.player.AudioPlayer
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * The Context is held for the lifetime of the view model and is only passed to the
 * UserPreferences, UserRepository and NetworkAudioRepository built below.
 */
class HomeViewModel(private val context: Context) : ViewModel() {

    private val userPreferences = UserPreferences(context)
    private val userRepository = UserRepository(context, userPreferences)
    /**
     * With ignoreUnknownKeys, fields in server JSON that the models lack are skipped instead of
     * failing the decode.
     */
    private val networkAudioRepository = NetworkAudioRepository(context, Json { ignoreUnknownKeys = true })
    /**
     * Used for id lookups outside the current list, for play counts, for the plain favorite toggle
     * and for the bulk network load started in init.
     */
    private val networkFirstAudioRepository = NetworkFirstAudioRepository(userPreferences, networkAudioRepository)
    /**
     * The source for API categories, category lists and search results.
     */
    private val audioRepository = AudioRepository(userPreferences)
    /**
     * Refers to the AudioPlayer object itself, not a new instance, so every holder of that object
     * shares its playing id, looping state and release.
     */
    val audioPlayer = AudioPlayer
    private val cacheManager = MyApplication.cacheManager

    // 暴露 StateFlow 供 UI 观察
    val currentPlayingId: StateFlow<Int?> = audioPlayer.currentPlayingId
    /**
     * Keyed by audio id; getCacheState reads single entries from its current value.
     */
    val cacheStates: StateFlow<Map<Int, CacheState>> = cacheManager.cacheStates

    // API 级数据
    private val _apiCategories = MutableStateFlow<List<AudioCategoryData>>(emptyList())
    /**
     * Filled once during init by loadApiCategories and not reloaded afterwards.
     */
    val apiCategories: StateFlow<List<AudioCategoryData>> = _apiCategories.asStateFlow()

    /**
     * Null means no category filter is passed to getAudioListFromApi.
     */
    private val _selectedApiCategoryId = MutableStateFlow<String?>(null)

    val selectedApiCategoryId: StateFlow<String?> = _selectedApiCategoryId.asStateFlow()

    /**
     * Replaced as a whole on every successful load and emptied on a failed one, so it never mixes
     * the results of two requests.
     */
    private val _apiAudioList = MutableStateFlow<List<AudioEffect>>(emptyList())

    /**
     * An empty string means the list is loaded by category; any other value switches
     * loadApiAudioList to search.
     */
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    // 收藏ID列表
    val favoriteIds: StateFlow<Set<Int>> = userPreferences.favorites.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptySet()
    )

    // 循环播放ID列表
    val audioLoopingIds: StateFlow<Set<Int>> = userPreferences.audioLoopingIds.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptySet()
    )

    // 播放列表分组
    val playlistGroups: StateFlow<List<PlaylistGroup>> = userPreferences.playlistGroups.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList()
    )

    // 音频播放列表
    val audioPlaylists: StateFlow<List<AudioPlaylist>> = userPreferences.audioPlaylists.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList()
    )

    // 显示播放列表选择对话框的状态
    private val _showPlaylistSelector = MutableStateFlow<Int?>(null)
    /**
     * Holds the id of the audio whose play-list dialog is open; null means no dialog.
     */
    val showPlaylistSelector: StateFlow<Int?> = _showPlaylistSelector.asStateFlow()

    // 错误状态
    private val _networkError = MutableStateFlow<String?>(null)
    /**
     * Null when there is no error; each list load resets it before the request.
     */
    val networkError: StateFlow<String?> = _networkError.asStateFlow()

    // 直接使用 API 数据，不使用本地音频列表
    val audioList: StateFlow<List<AudioEffect>> = _apiAudioList.asStateFlow()

    /**
     * loadNetworkAudioData starts its own coroutine, so it runs alongside the second coroutine,
     * which awaits the category load and only then loads the unfiltered list.
     */
    init {
        // 把服务器的全部音效放进 AudioDatabase，播放列表和收藏按 ID 找得到
        loadNetworkAudioData()
        viewModelScope.launch {
            // 加载 API 分类和音频列表
            loadApiCategories()
            loadApiAudioList()
        }
    }

    /**
     * Each category becomes an AudioCategoryData whose second and third fields are both the
     * category name and whose last three fields are null. A failure keeps the earlier list, which
     * is empty on the first call.
     */
    private suspend fun loadApiCategories() {
        audioRepository.getAudioCategoriesFromApi().onSuccess { categories ->
            _apiCategories.value = categories.map { category ->
                AudioCategoryData(category.id, category.name, category.name, null, null, null)
            }
            Log.d("HomeViewModel", "Successfully loaded ${categories.size} categories from API")
        }.onFailure { e ->
            Log.e("HomeViewModel", "Failed to load categories: ${e.message}", e)
            // In init, loadApiAudioList runs right after this and resets _networkError first, so
            // this message lasts only until that call starts.
            _networkError.value = "加载分类失败: ${e.message}"
        }
    }

    /**
     * A non-empty query takes the search path and ignores categoryId. For example, with categoryId
     * "3" and query "rain", only searchAudioFromApi("rain") is called; with query "" the category
     * list for "3" is fetched.
     */
    private suspend fun loadApiAudioList(categoryId: String? = null, query: String = "") {
        // Cleared first so that a successful load leaves no message from an earlier failure.
        _networkError.value = null // 清除之前的错误

        Log.d("HomeViewModel", "Loading API audio list. Category: $categoryId, Query: $query")

        val result = if (query.isNotEmpty()) {
            Log.d("HomeViewModel", "Searching for: $query")
            audioRepository.searchAudioFromApi(query)
        } else {
            audioRepository.getAudioListFromApi(categoryId)
        }

        result.onSuccess { apiData ->
            Log.d("HomeViewModel", "✅ Successfully loaded ${apiData.size} items from API ef.php")

            // 验证每个项目都有有效的 URL
            _apiAudioList.value = apiData.map { item ->
                val audioUrl = item.audioUrl ?: ""
                if (audioUrl.isEmpty()) {
                    Log.w("HomeViewModel", "⚠️ Audio item ${item.id} (${item.name}) has empty audioUrl")
                }
                // A null id becomes 0 and a null name becomes "Unknown". Duration is fixed at
                // "00:00", and icon and colour come from the raw category name.
                AudioEffect(
                    item.id ?: 0,
                    item.name ?: "Unknown",
                    "00:00",
                    mapCategoryName(item.category),
                    item.playCount,
                    getCategoryIcon(item.category),
                    audioUrl,
                    description = item.description ?: "",
                    colorTag = getCategoryColor(item.category)
                )
            }

            Log.d("HomeViewModel", "✅ API 列表已更新，当前包含 ${_apiAudioList.value.size} 个音效")

            // 统计有效的 URL
            val validUrlCount = _apiAudioList.value.filter { it.audioUrl.isNotEmpty() }.size
            Log.d("HomeViewModel", "📊 有效的 URL 数量: $validUrlCount/${_apiAudioList.value.size}")
        }.onFailure { e ->
            Log.e("HomeViewModel", "❌ Failed to load audio list from ef.php: ${e.message}", e)
            _networkError.value = "加载失败: ${e.message}"
            // Emptying the list on failure stops the items of a previous category or query from
            // showing under the new selection.
            _apiAudioList.value = emptyList() // 清空旧数据
        }
    }

    /**
     * Null or "" maps to AudioCategory.ALL; any other name is left to AudioCategory.fromString.
     */
    private fun mapCategoryName(categoryName: String?): AudioCategory {
        return if (categoryName.isNullOrEmpty()) {
            AudioCategory.ALL
        } else {
            AudioCategory.fromString(categoryName)
        }
    }

    /**
     * lowercase() only changes Latin letters, so the Chinese labels must match exactly. For
     * example "暖场" gives "🔥", while null or any unlisted name gives "🎵". The keys match
     * getCategoryColor and should be changed together with it.
     */
    private fun getCategoryIcon(categoryName: String?): String = when (categoryName?.lowercase()) {
        "背景音乐", "音乐" -> "🎵"
        "暖场" -> "🔥"
        "其他" -> "🔥"
        "整活", "整活感谢" -> "😄"
        "自然音效" -> "🌿"
        else -> "🎵"
    }

    /**
     * Uses the same keys as getCategoryIcon. For example "自然音效" gives "green", while null or an
     * unlisted name gives "default".
     */
    private fun getCategoryColor(categoryName: String?): String = when (categoryName?.lowercase()) {
        "背景音乐", "音乐" -> "blue"
        "暖场" -> "red"
        "其他" -> "red"
        "整活", "整活感谢" -> "orange"
        "自然音效" -> "green"
        else -> "default"
    }

    // 当前列表的加载（搜索或分类）；新的搜索或分类取消它，旧的结果不会晚到覆盖新的
    private var listLoadJob: Job? = null

    fun selectApiCategory(categoryId: String?) {
        _selectedApiCategoryId.value = categoryId
        // The query is reset so that loadApiAudioList lists by category rather than repeating the
        // last search.
        _searchQuery.value = ""
        // A load still running, for a search or another category, would answer for a list no
        // longer asked for.
        listLoadJob?.cancel()
        // The new Job is stored so that the next selectApiCategory or search call can cancel it.
        listLoadJob = viewModelScope.launch {
            loadApiAudioList(categoryId = categoryId)
        }
    }

    /**
     * Each call cancels the previous list load, so with rapid typing an older response never
     * overwrites the list for the newer query.
     */
    fun search(query: String) {
        // The query is stored before loading so that tryLoadAndPlayFromApi repeats the same search
        // when it reloads.
        _searchQuery.value = query
        listLoadJob?.cancel()
        listLoadJob = viewModelScope.launch {
            // The selected category is passed along but is ignored while the query is non-empty;
            // clearing the search with "" reloads that category's list.
            loadApiAudioList(categoryId = selectedApiCategoryId.value, query = query)
        }
    }

    /**
     * The current list is checked first, then networkFirstAudioRepository. A found effect with a
     * non-empty URL goes straight to audioPlayer.play, and the play count is raised in a separate
     * coroutine. Otherwise a reload-and-retry is started without waiting for it.
     */
    fun togglePlay(audioId: Int) {
        Log.d("HomeViewModel", "togglePlay 被调用: audioId=$audioId, 当前列表大小=${_apiAudioList.value.size}")

        // 首先在当前的 _apiAudioList 中查找（这是 API 加载的数据）
        var audio = _apiAudioList.value.find { it.id == audioId }

        // 如果在 API 列表中找不到，再在 NetworkFirstAudioRepository 中查找
        if (audio == null) {
            Log.d("HomeViewModel", "在 _apiAudioList 中未找到音效，尝试从 networkFirstAudioRepository 查找")
            audio = networkFirstAudioRepository.getAudioById(audioId)
        }

        if (audio != null && audio.audioUrl.isNotEmpty()) {
            Log.d("HomeViewModel", "✅ 找到音效，开始播放: ${audio.name} (ID: ${audio.id}) - URL: ${audio.audioUrl}")
            audioPlayer.play(audioId, audio.audioUrl)
            // 更新播放次数
            viewModelScope.launch {
                networkFirstAudioRepository.incrementPlayCount()
            }
        } else {
            Log.w("HomeViewModel", "❌ 未找到音效 ID: $audioId 或 URL 为空。当前 _apiAudioList 大小: ${_apiAudioList.value.size}")
            if (_apiAudioList.value.isEmpty()) {
                Log.w("HomeViewModel", "⚠️ _apiAudioList 为空，这通常意味着 API 数据还没有加载或加载失败")
                Log.w("HomeViewModel", "📡 尝试从 ef.php API 重新加载并播放音效: $audioId")
            }
            // The retry runs in its own coroutine, so togglePlay returns before the reload
            // finishes.
            viewModelScope.launch {
                // 尝试自动从 API 加载并播放
                tryLoadAndPlayFromApi(audioId)
            }
        }
    }

    /**
     * 尝试从 API 重新加载音效并播放
     */
    private suspend fun tryLoadAndPlayFromApi(audioId: Int) {
        // The list is reloaded with the current category and query, and then only the reloaded
        // list is searched for the id. A failed load reported through the Result is handled inside
        // loadApiAudioList by emptying the list, so here it shows up as the empty-list branch, and
        // that branch's message replaces the one loadApiAudioList set. The catch block only sees
        // exceptions thrown out of the load itself.
        Log.d("HomeViewModel", "🔄 开始从 API 重新加载音效并播放: audioId=$audioId")

        try {
            // 使用当前的分类或做为 fallback 查询所有分类
            val currentCategoryId = _selectedApiCategoryId.value
            Log.d("HomeViewModel", "📂 使用分类 ID 加载: $currentCategoryId")

            // 清除之前的错误状态
            _networkError.value = null

            // 从 API 重新加载（搜索中则重新搜索，列表仍是搜索结果）
            loadApiAudioList(categoryId = currentCategoryId, query = _searchQuery.value)
            Log.d("HomeViewModel", "✅ API 数据加载完成，当前列表大小: ${_apiAudioList.value.size}")

            // 再次尝试查找和播放
            val foundAudio = _apiAudioList.value.find { it.id == audioId }
            // Unlike togglePlay, there is no fallback to networkFirstAudioRepository after the
            // reload.
            if (foundAudio != null) {
                Log.d("HomeViewModel", "✅ 找到音效: ${foundAudio.name} (ID: ${foundAudio.id})")

                if (foundAudio.audioUrl.isNotEmpty()) {
                    Log.d("HomeViewModel", "✅ 从 API 重新加载成功，开始播放: ${foundAudio.name} - URL: ${foundAudio.audioUrl}")
                    // This already runs in a coroutine, so the play-count update is awaited here
                    // instead of being launched separately.
                    audioPlayer.play(audioId, foundAudio.audioUrl)
                    // 更新播放次数
                    networkFirstAudioRepository.incrementPlayCount()

                    // 清除错误状态，表示成功加载并播放了
                    _networkError.value = null
                } else {
                    Log.e("HomeViewModel", "❌ 音效存在但 URL 为空: ${foundAudio.name} (ID: ${foundAudio.id})")
                    _networkError.value = "音效数据不完整（缺少播放链接），请稍后重试"
                }
            } else {
                Log.e("HomeViewModel", "❌ 从 API 重新加载后仍未找到音效: ID=$audioId")

                // 记录所有可用的音效 ID 用于调试
                val allIds = _apiAudioList.value.map { it.id }
                Log.w("HomeViewModel", "📊 当前列表中的音效 ID: ${allIds.joinToString(", ")}")

                // 检查是否列表为空
                if (_apiAudioList.value.isEmpty()) {
                    // An empty list here means the load failed or the server returned no items for
                    // this category or query.
                    Log.e("HomeViewModel", "💔 API 返回空列表，可能是网络问题或 API 返回错误")
                    _networkError.value = "无法从服务器加载音效列表，请检查网络连接或稍后重试"
                } else {
                    Log.e("HomeViewModel", "🔍 API 返回了数据但找不到该音效")
                    _networkError.value = "音效不存在或已被删除，请刷新列表重试"
                }
            }
        } catch (e: Exception) {
            // SocketTimeoutException and ConnectException are both subclasses of IOException, so
            // their branches must come before the IOException branch to be reached.
            Log.e("HomeViewModel", "❌ 从 API 重新加载音效异常: ${e.javaClass.simpleName} - ${e.message}", e)

            // 根据不同的错误类型提供不同的错误信息
            when (e) {
                is SocketTimeoutException -> {
                    Log.e("HomeViewModel", "⏱️ 网络超时")
                    _networkError.value = "网络连接超时，请检查网络并重试"
                }
                is ConnectException -> {
                    Log.e("HomeViewModel", "🔌 无法连接到服务器")
                    _networkError.value = "无法连接到服务器，请检查网络连接"
                }
                is IOException -> {
                    Log.e("HomeViewModel", "🌐 网络错误: ${e.message}")
                    _networkError.value = "网络错误，请检查网络连接后重试"
                }
                else -> {
                    Log.e("HomeViewModel", "⚠️ 未知错误: ${e.message}")
                    _networkError.value = "加载失败: ${e.message ?: "未知错误"}"
                }
            }
        }
    }

    /**
     * pausePlay and resumePlay pass straight through to the shared player and change no state
     * here.
     */
    fun pausePlay() {
        audioPlayer.pause()
    }

    fun resumePlay() {
        audioPlayer.resume()
    }

    /**
     * Delegates the whole toggle to networkFirstAudioRepository. toggleFavoriteWithCategory
     * instead writes to userPreferences directly.
     */
    fun toggleFavorite(audioId: Int) {
        viewModelScope.launch {
            networkFirstAudioRepository.toggleFavorite(audioId)
        }
    }

    /**
     * 使用指定分类切换收藏状态
     */
    fun toggleFavoriteWithCategory(audioId: Int, categoryId: String?) {
        viewModelScope.launch {
            try {
                // 获取音频信息
                val audio = _apiAudioList.value.find { it.id == audioId }
                if (audio != null) {
                    // 将音频添加到数据库（如果不存在）
                    val audioInDb = AudioDatabase.getById(audioId)
                    if (audioInDb == null) {
                        // 如果音频不在数据库中，先添加它
                        AudioDatabase.addNetworkAudioEffects(listOf(audio))
                        Log.d("HomeViewModel", "音频已添加到本地数据库: ${audio.name} (ID: ${audio.id})")
                    }

                    // 检查当前是否已收藏
                    val isCurrentlyFavorite = favoriteIds.value.contains(audioId)

                    if (isCurrentlyFavorite) {
                        // 取消收藏
                        userPreferences.removeFavorite(audioId)
                        Log.d("HomeViewModel", "音频已从收藏中移除: ${audio.name} (ID: ${audio.id})")
                    } else {
                        // 添加到指定分类的收藏中
                        userPreferences.addFavoriteItem(audioId, categoryId ?: "all", "")
                        Log.d("HomeViewModel", "音频已添加到收藏分类: ${audio.name} -> ${categoryId}")
                    }
                } else {
                    Log.w("HomeViewModel", "音频不存在: $audioId")
                }
            } catch (e: Exception) {
                Log.e("HomeViewModel", "添加收藏到分类失败: $audioId -> $categoryId", e)
            }
        }
    }

    /**
     * Reads the same cached value as toggleFavoriteWithCategory, so it reports false until the
     * favorites flow has emitted.
     */
    fun isFavorite(audioId: Int): Boolean {
        return favoriteIds.value.contains(audioId)
    }

    /**
     * Returns null when cacheManager has no entry for the id.
     */
    fun getCacheState(audioId: Int): CacheState? {
        return cacheStates.value[audioId]
    }

    /**
     * 删除指定音效的缓存
     */
    fun deleteCacheForAudio(audioId: Int) {
        viewModelScope.launch {
            cacheManager.deleteCacheForAudio(audioId)
        }
    }

    /**
     * 清空所有缓存
     */
    fun clearAllCache() {
        viewModelScope.launch {
            cacheManager.clearAllCache()
        }
    }

    /**
     * 获取缓存统计信息
     */
    fun getCacheStats() {
        // The statistics are only logged, and nothing is logged when they are null; callers get no
        // result back.
        viewModelScope.launch {
            val stats = cacheManager.getCacheStats()
            if (stats != null) {
                Log.d("HomeViewModel", "缓存统计 - 总大小: ${stats.formattedSize}, 文件数: ${stats.totalCount}")
            }
        }
    }

    /**
     * Launched rather than awaited, so init continues to the category and list loads at once.
     */
    private fun loadNetworkAudioData() {
        viewModelScope.launch {
            networkFirstAudioRepository.loadNetworkData()
        }
    }

    fun refreshNetworkData() {
        viewModelScope.launch {
            networkFirstAudioRepository.refreshData()
        }
    }

    /**
     * Clears both the repository's load error and this view model's message, whereas
     * clearNetworkError clears only the latter.
     */
    fun clearLoadError() {
        networkFirstAudioRepository.clearLoadError()
        _networkError.value = null
    }

    fun clearNetworkError() {
        _networkError.value = null
    }

    /**
     * 切换全局循环播放状态
     */
    fun toggleLoop() {
        try {
            // The state is read after the toggle, so the log shows the new value. A failure is
            // logged and not rethrown.
            audioPlayer.toggleLooping()
            val currentState = audioPlayer.isLooping.value
            Log.d("HomeViewModel", "全局循环播放状态切换为: $currentState")
        } catch (e: Exception) {
            Log.e("HomeViewModel", "切换循环播放失败: ${e.message}", e)
        }
    }

    /**
     * 切换特定音效的循环播放状态
     */
    fun toggleAudioLooping(audioId: Int) {
        viewModelScope.launch {
            try {
                // The player returns the new state. isAudioLooping does not read the player; it
                // reads audioLoopingIds from userPreferences.
                val newState = audioPlayer.toggleAudioLooping(audioId)
                Log.d("HomeViewModel", "音效 $audioId 循环状态切换为: $newState")
            } catch (e: Exception) {
                Log.e("HomeViewModel", "切换音效循环状态失败: ${e.message}", e)
            }
        }
    }

    /**
     * 检查特定音效是否开启循环播放
     */
    fun isAudioLooping(audioId: Int): Boolean {
        // Reads the cached value, which is the empty initial set until
        // userPreferences.audioLoopingIds has emitted.
        return audioLoopingIds.value.contains(audioId)
    }

    /**
     * 显示播放列表选择对话框
     */
    fun showPlaylistSelector(audioId: Int) {
        // The dialog stays open for this id until hidePlaylistSelector sets the value back to
        // null.
        _showPlaylistSelector.value = audioId
    }

    /**
     * 隐藏播放列表选择对话框
     */
    fun hidePlaylistSelector() {
        _showPlaylistSelector.value = null
    }

    /**
     * 添加音效到播放列表
     */
    fun addToPlaylist(audioId: Int, playlistId: String) {
        // Like togglePlay, it looks in the current list first and then in
        // networkFirstAudioRepository. It copies the effect into AudioDatabase, then appends it to
        // the play list found in the cached audioPlaylists value. A missing play list or an id
        // already present leaves the stored lists unchanged.
        viewModelScope.launch {
            try {
                // 首先尝试从当前的 _apiAudioList 中查找音频
                var audio = _apiAudioList.value.find { it.id == audioId }

                // 如果在当前列表中找不到，尝试从 networkFirstAudioRepository 中查找
                if (audio == null) {
                    audio = networkFirstAudioRepository.getAudioById(audioId)
                }

                if (audio != null) {
                    // 将音频添加到数据库（如果不存在）
                    val audioInDb = AudioDatabase.getById(audioId)
                    if (audioInDb == null) {
                        // 如果音频不在数据库中，先添加它
                        AudioDatabase.addNetworkAudioEffects(listOf(audio))
                        Log.d("HomeViewModel", "音效已添加到本地数据库: ${audio.name} (ID: ${audio.id})")
                    }

                    // 查找目标播放列表
                    val playlist = audioPlaylists.value.find { it.id == playlistId }
                    // The play list is looked up in the cached StateFlow value, so a list created
                    // moments earlier may not be found until that flow emits.
                    if (playlist != null) {
                        val newItem = AudioPlaylistItem(
                            audioId = audioId,
                            addedAt = System.currentTimeMillis()
                        )

                        // 检查是否已经在播放列表中
                        if (!playlist.items.any { it.audioId == audioId }) {
                            // The item is appended at the end, and updatedAt is refreshed only
                            // when the list really changes.
                            val updatedPlaylist = playlist.copy(
                                items = playlist.items + newItem,
                                updatedAt = System.currentTimeMillis()
                            )
                            userPreferences.updateAudioPlaylist(updatedPlaylist)
                            Log.d("HomeViewModel", "音效已添加到播放列表: ${audio.name} (ID: ${audio.id}) -> ${playlist.name}")
                        } else {
                            Log.d("HomeViewModel", "音效已存在于播放列表中: ${audio.name} (ID: ${audio.id}) -> ${playlist.name}")
                        }
                    } else {
                        Log.w("HomeViewModel", "播放列表不存在: $playlistId")
                    }
                } else {
                    Log.w("HomeViewModel", "音效不存在: $audioId，当前列表大小: ${_apiAudioList.value.size}")
                }
            } catch (e: Exception) {
                Log.e("HomeViewModel", "添加音效到播放列表失败: $audioId", e)
            }
        }
    }

    /**
     * 创建新的播放列表并添加音效
     */
    fun createPlaylistAndAddAudio(audioId: Int, playlistName: String, description: String = "", groupId: String? = null) {
        // A play list is only created when the audio is found. The creation and the item write are
        // two separate userPreferences calls, so a failure in the second leaves an empty play list
        // behind.
        viewModelScope.launch {
            try {
                // 首先尝试从当前的 _apiAudioList 中查找音频
                var audio = _apiAudioList.value.find { it.id == audioId }

                // 如果在当前列表中找不到，尝试从 networkFirstAudioRepository 中查找
                if (audio == null) {
                    audio = networkFirstAudioRepository.getAudioById(audioId)
                }

                if (audio != null) {
                    // 将音频添加到数据库（如果不存在）
                    val audioInDb = AudioDatabase.getById(audioId)
                    if (audioInDb == null) {
                        // 如果音频不在数据库中，先添加它
                        AudioDatabase.addNetworkAudioEffects(listOf(audio))
                        Log.d("HomeViewModel", "音效已添加到本地数据库: ${audio.name} (ID: ${audio.id})")
                    }

                    // 创建新的播放列表
                    val newPlaylist = userPreferences.createAudioPlaylist(
                        name = playlistName,
                        description = description,
                        groupId = groupId
                    )

                    // 添加音效到新创建的播放列表
                    val newItem = AudioPlaylistItem(
                        audioId = audioId,
                        addedAt = System.currentTimeMillis()
                    )

                    // items is replaced rather than appended to, and updatedAt keeps the value set
                    // by createAudioPlaylist.
                    val updatedPlaylist = newPlaylist.copy(
                        items = listOf(newItem)
                    )
                    // The stored play list is matched by the id returned from createAudioPlaylist.
                    userPreferences.updateAudioPlaylist(updatedPlaylist)
                    Log.d("HomeViewModel", "创建新播放列表并添加音效: $playlistName <- ${audio.name} (ID: ${audio.id})")
                } else {
                    Log.w("HomeViewModel", "音效不存在: $audioId，当前列表大小: ${_apiAudioList.value.size}")
                }
            } catch (e: Exception) {
                Log.e("HomeViewModel", "创建播放列表失败: $playlistName", e)
            }
        }
    }

    /**
     * 创建播放列表分组
     */
    fun createPlaylistGroup(name: String, description: String = "", color: String = "#2196F3", icon: String = "📁") {
        // Defaults to the colour "#2196F3" and the folder icon when the caller gives neither.
        viewModelScope.launch {
            userPreferences.createPlaylistGroup(name, description, color, icon)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // audioPlayer is the shared AudioPlayer object, so this release acts on the same player
        // that every other holder uses.
        audioPlayer.release()
    }
}
