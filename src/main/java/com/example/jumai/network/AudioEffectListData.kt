package com.example.jumai.network

import kotlinx.serialization.Serializable

/**
 * 音效列表数据
 * 对应服务端结构: {"total": 3, "list": [...]}
 */
@Serializable
data class AudioEffectListData(
    val total: Int = 0,
    val list: List<AudioItemData>? = null
)
