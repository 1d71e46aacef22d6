package com.example.jumai.network

import kotlinx.serialization.Serializable

/**
 * 音效分类数据
 */
@Serializable
data class AudioEffectCategoryData(
    val id: String? = null,       // 分类ID
    val name: String? = null      // 分类名称
)
