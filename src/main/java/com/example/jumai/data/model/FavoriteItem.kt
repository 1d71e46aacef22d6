package com.example.jumai.data.model

import kotlinx.serialization.Serializable

/**
 * 收藏项数据模型
 */
@Serializable
data class FavoriteItem(
    val id: String,                          // 收藏项ID
    val audioId: Int,                        // 关联的音频ID
    val categoryId: String?,                 // 所属分类ID
    val createdTime: Long = System.currentTimeMillis(), // 收藏创建时间
    val customName: String = "",             // 自定义显示名称
    val colorTag: String = "default",        // 颜色标签
    val position: Int = 0                    // 在分类中的位置
) {
    /**
     * Companion members are not serialized; defaultCategoryId is a getter that returns the fixed
     * "all" on every read.
     */
    companion object {
        // 默认分类ID
        val defaultCategoryId: String
            get() = "all"
        
        /**
         * 创建新的收藏项
         */
        fun create(audioId: Int, categoryId: String?, customName: String = ""): FavoriteItem {
            // The id and createdTime read the clock separately, so they can differ by a
            // millisecond; the id carries the audio id, as addFavoriteItem's does, so items for
            // different audio made in the same millisecond differ. New items always start at
            // position 0 with the "default" colour tag.
            return FavoriteItem(
                id = "favorite_${System.currentTimeMillis()}_$audioId",
                audioId = audioId,
                categoryId = categoryId,
                createdTime = System.currentTimeMillis(),
                customName = customName,
                colorTag = "default",
                position = 0
            )
        }
    }
}
