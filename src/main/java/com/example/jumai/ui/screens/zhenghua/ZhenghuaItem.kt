/*
 * Holds one content card: title, description, icon key, content type, display strings, hot flag
 * and dance category, plus optional media links and ids; a second constructor maps the local
 * lists' argument names onto these fields.
 */
package com.example.jumai.ui.screens.zhenghua

/**
 * The view count and duration are kept as display strings, empty by default; the four nullable
 * fields stay null unless passed by name, and the second constructor never sets them.
 */
data class ZhenghuaItem(
    val title: String,
    val description: String,
    val icon: String, // 使用字符串作为图标标识
    val type: ContentType,
    val viewCount: String = "",
    val duration: String = "",
    val isHot: Boolean = false,
    val danceCategory: DanceCategory = DanceCategory.ALL, // 舞蹈分类
    val thumbUrl: String? = null,
    val mediaUrl: String? = null,
    val videoId: String? = null,
    val columnId: Int? = null,
) {
    /**
     * The local lists' form: views, a full-version flag shown as hot, and the dance category.
     */
    constructor(
        title: String,
        description: String,
        icon: String,
        type: ContentType,
        views: String = "",
        duration: String = "",
        hasFull: Boolean = false,
        category: DanceCategory = DanceCategory.ALL
    ) : this(title, description, icon, type, viewCount = views, duration = duration, isHot = hasFull, danceCategory = category)
}
