/*
 * Same four cache cases as CacheState, kept as a separate sealed type for dance videos.
 */
package com.example.jumai.cache

/**
 * 舞蹈视频的缓存状态
 */
sealed class DanceCacheState {
    object NotCached : DanceCacheState()
    data class Cached(val path: String) : DanceCacheState()
    data class Downloading(val progress: Float) : DanceCacheState()
    data class Error(val message: String) : DanceCacheState()
}
