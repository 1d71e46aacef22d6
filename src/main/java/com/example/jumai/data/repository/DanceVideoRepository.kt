/*
 * Fetches dance video pages from ApiService and caches each page by column, page and limit. It
 * publishes the latest page fetched from the network, with its total and paging values, through
 * read-only StateFlows. getDanceVideos is the core path: it returns a cached page unless forced,
 * otherwise calls the API and then either stores and publishes the page or sets the error flow.
 * The list helpers, search and refresh all go through it, while the find helpers only read the
 * published list. getInstance lazily creates one shared instance, though the constructor is also
 * public.
 */
package com.example.jumai.data.repository

import android.util.Log
import com.example.jumai.network.ApiConfig
import com.example.jumai.network.ApiService
import com.example.jumai.network.VideoColumnData
import com.example.jumai.network.VideoData
import com.example.jumai.network.VideoDetailData
import com.example.jumai.network.VideoListData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 舞蹈视频数据仓库
 * 从API获取真实视频数据
 */
class DanceVideoRepository {
    
    // StateFlow for reactive data
    private val _videoList = MutableStateFlow<List<VideoData>>(emptyList())
    /**
     * Holds only the videos of the last page fetched from the network with a non-null list, so
     * search and the find helpers see that one page, not every video.
     */
    val videoList: StateFlow<List<VideoData>> = _videoList.asStateFlow()
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    
    /**
     * Comes from the server's total for the published page, or 0 when the server sends none.
     */
    private val _total = MutableStateFlow(0)
    val total: StateFlow<Int> = _total.asStateFlow()
    
    private val _currentPage = MutableStateFlow(ApiConfig.Pagination.DEFAULT_PAGE)
    val currentPage: StateFlow<Int> = _currentPage.asStateFlow()
    
    private val _pageLimit = MutableStateFlow(ApiConfig.Pagination.DEFAULT_LIMIT)
    val pageLimit: StateFlow<Int> = _pageLimit.asStateFlow()
    
    // 缓存
    // 按 (栏目, 页码, 每页数量) 缓存服务器返回的那一页
    private val videoCache = mutableMapOf<Triple<Int?, Int, Int>, VideoListData>()
    
    /**
     * 获取舞蹈视频列表（支持分页）
     * @param columnId 栏目ID，null表示全部
     * @param page 页码
     * @param limit 每页数量
     * @param forceRefresh 是否强制刷新
     */
    suspend fun getDanceVideos(
        columnId: Int? = null,
        page: Int = ApiConfig.Pagination.DEFAULT_PAGE,
        limit: Int = ApiConfig.Pagination.DEFAULT_LIMIT,
        forceRefresh: Boolean = false
    ): Result<VideoListData> {
        // 如果有缓存且不强制刷新，直接返回
        val cacheKey = Triple(columnId, page, limit)
        // A cache hit returns at once without touching any flow, so videoList, total, currentPage,
        // pageLimit, isLoading and error keep describing the last network fetch.
        if (!forceRefresh && videoCache.containsKey(cacheKey)) {
            Log.d(TAG, "Using cached video list for columnId=$columnId")
            // Each page is cached under its column, page and limit, with the server's total.
            return Result.success(videoCache.getValue(cacheKey))
        }
        
        // isLoading is reset on both the Result path and the exception path below, and the error
        // from a previous call is cleared before the request.
        _isLoading.value = true
        _error.value = null
        
        return try {
            Log.d(TAG, "Fetching dance videos: columnId=$columnId, page=$page, limit=$limit")
            
            val result = ApiService.getVideoList(
                columnId,
                page,
                limit,
                "created_at",
                "DESC",
                null
            )
            
            // A successful response whose list is null is neither cached nor published, yet the
            // call still succeeds; the list helpers turn it into an empty list.
            result.onSuccess { data ->
                data.list?.let { videos ->
                    // 缓存整页数据
                    videoCache[cacheKey] = data
                    _videoList.value = videos
                    _total.value = data.total ?: 0
                    _currentPage.value = page
                    _pageLimit.value = limit
                    Log.d(TAG, "Successfully fetched ${videos.size} videos")
                }
            }
            
            // A failed Result and a thrown exception both end up as the error flow's message,
            // falling back to the fixed text when the message is null.
            result.onFailure { error ->
                _error.value = error.message ?: "未知错误"
                Log.e(TAG, "Error fetching videos: ${error.message}", error)
            }
            
            _isLoading.value = false
            result
            
        } catch (e: Exception) {
            _isLoading.value = false
            _error.value = e.message ?: "未知错误"
            Log.e(TAG, "Exception fetching videos: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * 获取所有舞蹈视频（不分页，用于搜索等场景）
     */
    suspend fun getAllDanceVideos(forceRefresh: Boolean = false): Result<List<VideoData>> {
        // Requests the first page with the maximum limit for all columns, so the caller gets at
        // most MAX_LIMIT videos. A fresh fetch also replaces videoList.
        val result = getDanceVideos(columnId = null, page = ApiConfig.Pagination.DEFAULT_PAGE, limit = ApiConfig.Pagination.MAX_LIMIT, forceRefresh = forceRefresh)
        
        return result.mapCatching { it.list ?: emptyList() }
    }
    
    /**
     * 根据栏目ID获取视频
     */
    suspend fun getVideosByColumn(columnId: Int): Result<List<VideoData>> {
        // Never forces a refresh, so an earlier page with the same column, page and limit is
        // reused until it is removed by refreshVideos or clearCache.
        val result = getDanceVideos(columnId = columnId, page = ApiConfig.Pagination.DEFAULT_PAGE, limit = ApiConfig.Pagination.MAX_LIMIT)
        
        return result.mapCatching { it.list ?: emptyList() }
    }
    
    /**
     * 搜索视频（本地搜索当前列表）
     */
    suspend fun searchVideos(keyword: String): Result<List<VideoData>> {
        return try {
            _isLoading.value = true
            _error.value = null
            
            Log.d(TAG, "Searching videos with keyword: $keyword")
            
            // 如果列表为空，先加载全部视频
            val allVideos = if (_videoList.value.isEmpty()) {
                // When loading fails, getOrNull yields null, so the search succeeds with no
                // matches. The error flow still holds the message set by getDanceVideos.
                getAllDanceVideos().getOrNull() ?: emptyList()
            } else {
                // When the list is not empty, only the published page is searched. For example,
                // with page 2 of column 3 loaded, matches come only from those videos.
                _videoList.value
            }
            
            // 本地搜索
            val searchResults = allVideos.filter { video ->
                video.title?.contains(keyword, ignoreCase = true) == true ||
                video.subtitle?.contains(keyword, ignoreCase = true) == true ||
                video.columnName?.contains(keyword, ignoreCase = true) == true
            }
            
            _isLoading.value = false
            Log.d(TAG, "Found ${searchResults.size} matching videos")
            
            Result.success(searchResults)
        } catch (e: Exception) {
            _isLoading.value = false
            _error.value = e.message ?: "搜索失败"
            Log.e(TAG, "Error searching videos: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * 获取视频详情
     */
    suspend fun getVideoDetail(videoId: String): Result<VideoData> {
        return try {
            Log.d(TAG, "Fetching video detail: videoId=$videoId")
            
            // Detail requests bypass the cache and the StateFlows entirely.
            val result = ApiService.getVideoDetail(videoId)
            
            result.onSuccess { detail ->
                Log.d(TAG, "Got video detail: ${detail.title}")
            }
            
            result.onFailure { error ->
                Log.e(TAG, "Error fetching video detail: ${error.message}", error)
            }
            
            // 转换为 VideoData 格式
            result.mapCatching { detail ->
                VideoData(
                    id = detail.id,
                    columnId = detail.columnId,
                    title = detail.title,
                    subtitle = detail.subtitle,
                    thumb = detail.thumb,
                    media = detail.media,
                    duration = detail.duration,
                    viewCount = detail.viewCount,
                    createdAt = detail.createdAt,
                    updatedAt = detail.updatedAt,
                    columnName = detail.columnName
                )
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Exception fetching video detail: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * 刷新视频列表
     */
    suspend fun refreshVideos(columnId: Int? = null) {
        // Drops every cached page of this column, whatever its page or limit, then refetches the
        // default page and limit. For example, refreshVideos(3) removes both (3, 1, n) and (3, 2,
        // n).
        videoCache.keys.removeAll { it.first == columnId }
        getDanceVideos(columnId = columnId, forceRefresh = true)
    }
    
    /**
     * 清除缓存
     */
    fun clearCache() {
        // Resets currentPage to 1 but leaves pageLimit and isLoading as they were.
        videoCache.clear()
        _videoList.value = emptyList()
        _error.value = null
        _total.value = 0
        _currentPage.value = 1
        Log.d(TAG, "Cache cleared")
    }
    
    /**
     * 根据标题查找视频
     */
    fun findVideoByTitle(title: String): VideoData? {
        // Needs a full, case-insensitive title match and returns the first match in the published
        // list, or null.
        return _videoList.value.find { video ->
            video.title?.equals(title, ignoreCase = true) == true
        }
    }
    
    /**
     * 根据ID查找视频
     */
    fun findVideoById(videoId: String): VideoData? {
        return _videoList.value.find { video ->
            video.id == videoId
        }
    }
    
    /**
     * 获取视频栏目列表
     */
    suspend fun getVideoColumns(): Result<List<VideoColumnData>> {
        return try {
            Log.d(TAG, "Fetching video columns from API")
            // The columns Result is returned unchanged; only exceptions thrown by the call are
            // turned into a failure here.
            ApiService.getVideoColumns()
        } catch (e: Exception) {
            Log.e(TAG, "Exception fetching video columns: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    companion object {
        private const val TAG = "DanceVideoRepository"
        
        // 单例
        private var instance: DanceVideoRepository? = null
        
        /**
         * Creates the instance on the first call and returns that same instance afterward.
         */
        fun getInstance(): DanceVideoRepository {
            if (instance == null) {
                instance = DanceVideoRepository()
            }
            return instance!!
        }
    }
}
