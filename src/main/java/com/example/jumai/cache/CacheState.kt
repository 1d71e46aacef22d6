/*
 * Sealed cache status of one sound effect: not cached, stored at a path, downloading with
 * progress, or failed.
 */
package com.example.jumai.cache

/**
 * 音效的缓存状态
 */
sealed class CacheState {
    object NotCached : CacheState()
    data class Cached(val path: String) : CacheState()
    data class Downloading(val progress: Float) : CacheState()
    data class Error(val message: String) : CacheState()
}
