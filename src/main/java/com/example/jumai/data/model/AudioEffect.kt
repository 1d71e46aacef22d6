package com.example.jumai.data.model

import kotlinx.serialization.Serializable

// ==================== 音效数据类 ====================
@Serializable
data class AudioEffect(
    val id: Int,
    val name: String,
    val duration: String,
    val category: AudioCategory,
    val plays: Int,
    val icon: String = "🎵",
    val audioUrl: String = "",
    val artist: String = "",
    val album: String = "",
    val coverUrl: String = "",
    val lyrics: String = "",
    val genre: MusicGenre = MusicGenre.OTHER,
    val releaseYear: Int = 0,
    val isFavorite: Boolean = false,
    val description: String = "",
    val tags: List<String> = emptyList(),
    val colorTag: String = "default" // 用于颜色标识
)
