/*
 * Pairs an audio effect with its optional favorite record and custom category; isFavorite defaults
 * to whether a favorite record exists.
 */
package com.example.jumai.data.model

/**
 * 带收藏状态的音效数据类（组合数据类）
 */
data class AudioEffectWithFavorite(
    val audioEffect: AudioEffect,
    val favoriteItem: FavoriteItem?,
    val isFavorite: Boolean = favoriteItem != null,
    val customCategory: CustomCategory? = null
) {
    // 便捷属性访问
    val id: Int get() = audioEffect.id
    val name: String get() = audioEffect.name
    val duration: String get() = audioEffect.duration
    val category: AudioCategory get() = audioEffect.category
    val plays: Int get() = audioEffect.plays
    val icon: String get() = audioEffect.icon
    val audioUrl: String get() = audioEffect.audioUrl
    /**
     * Null whenever there is no favorite record.
     */
    val favoriteTime: Long? get() = favoriteItem?.createdTime
    /**
     * Empty string when no custom category is attached.
     */
    val customCategoryName: String get() = customCategory?.displayName ?: ""
}
