package com.example.jumai.data.repository

/**
 * 用户统计：收藏数与播放次数
 */
data class UserStats(
    val favoritesCount: Int,
    val playCount: Int
)
