package com.example.jumai.ui.components

/**
 * 缓存指示器的尺寸
 */
enum class CacheIndicatorSize {
    /** 小尺寸 */
    SMALL,
    
    /** 中等尺寸 */
    MEDIUM,
    
    /** 大尺寸 */
    LARGE
}
