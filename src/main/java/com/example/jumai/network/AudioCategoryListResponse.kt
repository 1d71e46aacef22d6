package com.example.jumai.network

import kotlinx.serialization.Serializable

/**
 * 音效分类列表响应结构：{"code": 0, "data": [...]}
 */
@Serializable
data class AudioCategoryListResponse(
    val code: Int,
    val data: List<AudioCategoryData>? = null
)
