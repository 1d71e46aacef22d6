package com.example.jumai.network

import kotlinx.serialization.Serializable

/**
 * 首页抽屉中的音效分类
 */
@Serializable
data class AudioCategoryData(
    val id: String? = null,
    val name: String? = null,
    val displayName: String? = null,
    val description: String? = null,
    val icon: String? = null,
    val sortOrder: Int? = null
)
