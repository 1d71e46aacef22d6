/*
 * Serializable playlists and groups: a playlist holds audio IDs with the time each was added, and
 * a group refers to its playlists by ID only.
 */
package com.example.jumai.data.model

import kotlinx.serialization.Serializable

/**
 * 音频播放列表
 */
@Serializable
data class AudioPlaylist(
    val id: String,
    val name: String,
    val description: String = "",
    val groupId: String? = null,
    val items: List<AudioPlaylistItem> = emptyList(),
    val updatedAt: Long = System.currentTimeMillis()
)

/**
 * addedAt defaults to the creation time, and also takes that time when decoded JSON lacks the
 * field.
 */
@Serializable
data class AudioPlaylistItem(
    val audioId: Int,
    val addedAt: Long = System.currentTimeMillis()
)

/**
 * 播放列表分组
 */
@Serializable
data class PlaylistGroup(
    val id: String,
    val name: String,
    val description: String = "",
    val color: String = "#2196F3",
    val icon: String = "📁",
    val playlistIds: List<String> = emptyList()
)
