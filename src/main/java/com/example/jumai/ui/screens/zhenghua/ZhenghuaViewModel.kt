/*
 * Holds the state for a category and dance-video browser. It tracks the selected top category,
 * dance sub-category and column, the item open in the video or teleprompter dialog, and the loaded
 * columns and videos. On creation it starts favorites initialization and both API loads, and each
 * load writes into private MutableStateFlows that are exposed read-only. filteredDanceItems is
 * recomputed whenever the sub-category, the favorite titles, the loaded videos or the column id
 * changes. Favorite changes are passed through to DanceFavoritesManager.
 */
package com.example.jumai.ui.screens.zhenghua

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.jumai.data.repository.DanceVideoRepository
import com.example.jumai.network.VideoColumnData
import com.example.jumai.network.VideoData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ZhenghuaViewModel(private val context: Context) : ViewModel() {
    
    /**
     * Declared before the other properties because favoritesFlow and filteredDanceItems read it
     * while their initializers run. Kotlin runs property initializers top to bottom, so
     * _selectedDanceCategory, _apiVideoList and _selectedColumnId must also stay above
     * filteredDanceItems.
     */
    val favoritesManager = DanceFavoritesManager(context)
    private val videoRepository = DanceVideoRepository.getInstance()
    
    /**
     * Starts at DANCE. selectCategory also resets the dance sub-category whenever this changes.
     */
    private val _selectedCategory = MutableStateFlow(ZhenghuaCategory.DANCE)
    val selectedCategory: StateFlow<ZhenghuaCategory> = _selectedCategory.asStateFlow()
    
    private val _selectedDanceCategory = MutableStateFlow(DanceCategory.ALL)
    val selectedDanceCategory: StateFlow<DanceCategory> = _selectedDanceCategory.asStateFlow()
    
    // 视频栏目列表（从 API 获取）
    private val _videoColumns = MutableStateFlow<List<VideoColumnData>>(emptyList())
    val videoColumns: StateFlow<List<VideoColumnData>> = _videoColumns.asStateFlow()
    
    // 当前选中的栏目ID（null 表示显示所有栏目）
    private val _selectedColumnId = MutableStateFlow<Int?>(null)
    val selectedColumnId: StateFlow<Int?> = _selectedColumnId.asStateFlow()
    
    /**
     * Set and cleared together with _selectedVideoItem by showVideo and hideVideo.
     */
    private val _showVideoDialog = MutableStateFlow(false)
    val showVideoDialog: StateFlow<Boolean> = _showVideoDialog.asStateFlow()
    
    private val _selectedVideoItem = MutableStateFlow<ZhenghuaItem?>(null)
    val selectedVideoItem: StateFlow<ZhenghuaItem?> = _selectedVideoItem.asStateFlow()
    
    /**
     * Set and cleared together with _selectedTeleprompterItem by showTeleprompter and
     * hideTeleprompter.
     */
    private val _showTeleprompterDialog = MutableStateFlow(false)
    val showTeleprompterDialog: StateFlow<Boolean> = _showTeleprompterDialog.asStateFlow()
    
    private val _selectedTeleprompterItem = MutableStateFlow<ZhenghuaItem?>(null)
    val selectedTeleprompterItem: StateFlow<ZhenghuaItem?> = _selectedTeleprompterItem.asStateFlow()
    
    // 收藏列表（僅视频标题）- 从 DanceFavoritesManager 获取
    val favoritesFlow: StateFlow<Set<String>> = favoritesManager.favoritesFlow
    
    // 视频加载状态
    private val _isLoadingVideos = MutableStateFlow(false)
    /**
     * True only while loadDanceVideos runs, because every path through it sets this back to false.
     */
    val isLoadingVideos: StateFlow<Boolean> = _isLoadingVideos.asStateFlow()
    
    /**
     * Cleared at the start of each video load and set on failure to the error message or a default
     * text. Column-load failures only log and never touch this.
     */
    private val _loadError = MutableStateFlow<String?>(null)
    val loadError: StateFlow<String?> = _loadError.asStateFlow()

    // 从 API 加载的视频列表
    private val _apiVideoList = MutableStateFlow<List<ZhenghuaItem>>(emptyList())

    // 按栏目和分类过滤后的视频列表
    val filteredDanceItems: StateFlow<List<ZhenghuaItem>> = combine(
        _selectedDanceCategory,
        favoritesManager.favoritesFlow,
        _apiVideoList,
        _selectedColumnId
    ) { category, favorites, items, columnId ->
        val filteredItems = items
            .let { list ->
                // 当选择了特定栏目时，按栏目过滤
                if (columnId != null) list.filter { it.columnId == columnId } else list
            }
            .let { list ->
                when (category) {
                    // ALL passes the column-filtered list through unchanged.
                    DanceCategory.ALL -> list
                    // Favorites are matched by title, so two videos that share a title are either
                    // both favorites or both not.
                    DanceCategory.MY_FAVORITES -> list.filter { item -> favorites.contains(item.title) }
                    else -> list.filter { item -> item.danceCategory == category }
                }
            }
        // API-mapped items always carry DanceCategory.ALL, so any other sub-category keeps only
        // matching items from the local fallback list. stateIn caches the result and keeps it
        // active for 5 seconds after the last subscriber leaves. Before the first emission,
        // readers see an empty list.
        filteredItems
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    companion object {
        private const val TAG = "ZhenghuaViewModel"
    }

    /**
     * The three launches are independent coroutines. Nothing orders favorites initialization
     * before the first filter run.
     */
    init {
        // 初始化收藏
        viewModelScope.launch {
            favoritesManager.initialize()
        }

        // 加载栏目列表和视频
        loadVideoColumns()
        loadDanceVideos()
    }
    
    /**
     * 从 API 加载视频栏目列表
     */
    fun loadVideoColumns() {
        viewModelScope.launch {
            try {
                Log.d(TAG, "Loading video columns from API...")
                // getVideoColumns returns a Result. A failure only logs and keeps the previous
                // column list, and the outer catch covers exceptions thrown outside the Result.
                videoRepository.getVideoColumns().fold(
                    onSuccess = { columns ->
                        Log.d(TAG, "Successfully loaded ${columns.size} video columns from API")
                        _videoColumns.value = columns
                    },
                    onFailure = { error ->
                        Log.e(TAG, "Failed to load video columns: ${error.message}", error)
                    }
                )
            } catch (e: Exception) {
                Log.e(TAG, "Exception loading video columns: ${e.message}", e)
            }
        }
    }
    
    /**
     * 选择视频栏目
     * @param columnId 栏目 ID，null 表示显示所有栏目
     */
    fun selectColumn(columnId: Int?) {
        // null removes the column filter. An id that no loaded item carries yields an empty
        // filtered list.
        _selectedColumnId.value = columnId
    }
    
    /**
     * 从 API 加载所有舞蹈视频
     * @param forceRefresh 是否强制刷新
     */
    fun loadDanceVideos(forceRefresh: Boolean = false) {
        viewModelScope.launch {
            try {
                // The loading flag and the error are reset before each attempt, so a retry clears
                // a stale error.
                _isLoadingVideos.value = true
                _loadError.value = null

                Log.d(TAG, "Loading dance videos from API...")
                // On failure, the bundled ZhenghuaCategoryData.DANCE_ITEMS replaces the list while
                // loadError still reports the failure. A thrown exception instead keeps whatever
                // list was loaded before.
                videoRepository.getAllDanceVideos(forceRefresh).fold(
                    onSuccess = { videos ->
                        Log.d(TAG, "Successfully loaded ${videos.size} videos from API")
                        val apiItems = videos.map { video -> videoToZhenghuaItem(video) }
                        _apiVideoList.value = apiItems
                        _isLoadingVideos.value = false
                    },
                    onFailure = { error ->
                        Log.e(TAG, "Failed to load videos: ${error.message}", error)
                        _loadError.value = error.message ?: "加载视频失败"
                        // 本地数据作为备用
                        _apiVideoList.value = ZhenghuaCategoryData.DANCE_ITEMS
                        _isLoadingVideos.value = false
                    }
                )
            } catch (e: Exception) {
                Log.e(TAG, "Exception loading videos: ${e.message}", e)
                _loadError.value = e.message ?: "加载视频失败"
                _isLoadingVideos.value = false
            }
        }
    }

    /**
     * 将 VideoData 转换为 ZhenghuaItem
     */
    private fun videoToZhenghuaItem(video: VideoData): ZhenghuaItem {
        // Missing fields fall back to defaults: a null title becomes 未知视频, a null subtitle becomes
        // an empty string, and null counts become 0. For viewCount 150 and duration 30, the item
        // shows "150 次" and "30 秒" and isHot is true. At exactly 100 views isHot is false.
        return ZhenghuaItem(
            title = video.title ?: "未知视频",
            description = video.subtitle ?: "",
            icon = "🎬",
            type = ContentType.GRID,
            viewCount = "${video.viewCount ?: 0} 次",
            duration = "${video.duration ?: 0} 秒",
            isHot = (video.viewCount ?: 0) > 100,
            danceCategory = DanceCategory.ALL,
            thumbUrl = video.thumb,
            mediaUrl = video.media,
            videoId = video.id,
            columnId = video.columnId
        )
    }
    
    /**
     * Switching the top category always returns the dance sub-category to ALL and leaves the
     * column selection unchanged.
     */
    fun selectCategory(category: ZhenghuaCategory) {
        _selectedCategory.value = category
        _selectedDanceCategory.value = DanceCategory.ALL
    }
    
    fun selectDanceCategory(category: DanceCategory) {
        _selectedDanceCategory.value = category
    }
    
    fun showVideo(item: ZhenghuaItem) {
        _selectedVideoItem.value = item
        _showVideoDialog.value = true
    }
    
    /**
     * Lowers the flag first, then drops the item.
     */
    fun hideVideo() {
        _showVideoDialog.value = false
        _selectedVideoItem.value = null
    }
    
    fun showTeleprompter(item: ZhenghuaItem) {
        _selectedTeleprompterItem.value = item
        _showTeleprompterDialog.value = true
    }
    
    fun hideTeleprompter() {
        _showTeleprompterDialog.value = false
        _selectedTeleprompterItem.value = null
    }
    
    /**
     * 切换视频收藏状态（使用 DanceFavoritesManager）
     */
    fun toggleFavorite(title: String) {
        // The caller does not wait for the launched toggle. filteredDanceItems updates when
        // favoritesFlow emits.
        viewModelScope.launch {
            favoritesManager.toggleFavorite(title)
        }
    }
    
    /**
     * 检查是否已收藏
     */
    fun isFavorite(title: String): Boolean {
        // Asks the manager directly instead of reading favoritesFlow.
        return favoritesManager.isFavorite(title)
    }
}
