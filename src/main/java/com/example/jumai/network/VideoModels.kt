/*
 * Serializable video, video-column and response-envelope models for the video endpoints; entity
 * fields are nullable with null defaults, while each envelope requires code.
 */
package com.example.jumai.network

import kotlinx.serialization.Serializable

/**
 * 视频数据（video.php get_video_list 的列表项）
 */
@Serializable
data class VideoData(
    val id: String? = null,
    val columnId: Int? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val thumb: String? = null,
    val media: String? = null,
    val duration: Int? = null,
    val viewCount: Int? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val columnName: String? = null
)

/**
 * 视频详情（video.php get_video_detail）：与列表项字段相同
 */
typealias VideoDetailData = VideoData

/**
 * 视频栏目（video.php get_columns）
 */
@Serializable
data class VideoColumnData(
    val id: Int? = null,
    val name: String? = null
)

/**
 * code has no default, so a response without it fails to decode; message and data stay null when
 * absent.
 */
@Serializable
data class VideoListResponse(
    val code: Int,
    val message: String? = null,
    val data: VideoListData? = null
)

/**
 * Same envelope shape, with data as a plain list of columns.
 */
@Serializable
data class VideoColumnListResponse(
    val code: Int,
    val message: String? = null,
    val data: List<VideoColumnData>? = null
)
