package com.example.jumai.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 音频项目数据类
 */
@Serializable
data class AudioItemData(
    val id: Int? = null,
    val name: String? = null,
    val category: String? = null,
    val description: String? = null,
    val audioUrl: String? = null, // 音频文件URL（从API响应中的audioUrl字段）
    @SerialName("lyrics_url")
    val lyricsUrl: String? = null,
    @SerialName("is_free")
    @Serializable(with = FlexibleBooleanSerializer::class)
    val isFree: Boolean = true,
    @Serializable(with = FlexibleIntSerializer::class)
    val points: Int = 0,
    @SerialName("play_count")
    @Serializable(with = FlexibleIntSerializer::class)
    val playCount: Int = 0,
    @SerialName("is_purchased")
    @Serializable(with = FlexibleBooleanSerializer::class)
    val isPurchased: Boolean = false,
    @SerialName("created_at")
    val createdAt: String? = null
) {
    /**
     * 获取有效的音频URL
     * 返回audioUrl字段，如果为空则返回null
     */
    val validAudioUrl: String? get() = if (!audioUrl.isNullOrEmpty()) audioUrl else null
    
    /**
     * 检查是否有有效的音频URL
     */
    fun hasValidAudioUrl(): Boolean = !audioUrl.isNullOrEmpty()
}
