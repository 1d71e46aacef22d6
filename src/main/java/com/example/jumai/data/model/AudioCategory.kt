/*
 * Defines the sound-effect categories, each with a display label and a music flag, and maps
 * free-form strings to a category.
 */
package com.example.jumai.data.model

import kotlinx.serialization.Serializable

/**
 * 音效类别枚举
 */
@Serializable
enum class AudioCategory(val displayName: String, val isMusic: Boolean = false) {
    ALL("全部", false),
    WELCOME("欢迎/下播", false),
    INTERACTION("整活/感谢", false),
    PK("PK/节奏", false),
    WARMUP("暖场/其他", false),
    /**
     * MUSIC is the only entry whose isMusic flag is true.
     */
    MUSIC("背景音乐", true);

    companion object {
        fun fromString(value: String): AudioCategory {
            // Matching is exact and case-sensitive, so "Pk" falls to else and yields MUSIC; only
            // WELCOME, INTERACTION, PK, WARMUP or MUSIC can be returned.
            return when (value) {
                "welcome", "欢迎", "下播", "欢迎下播", "comedy", "搞笑", "搞笑配音" -> WELCOME
                "interaction", "entertainment", "娱乐", "娱乐音效", "整活", "感谢", "整活感谢" -> INTERACTION
                "PK", "pk", "pk节奏", "节奏", "game", "游戏", "游戏音效" -> PK
                "warmup", "暖场", "其他", "暖场其他", "sports", "体育", "动作音效" -> WARMUP
                "ALL", "all", "全部", "music", "音乐", "背景音乐", "popular", "热门", "热门音效" -> MUSIC
                // 未知值默认归为背景音乐
                else -> MUSIC
            }
        }
    }
}
