/*
 * Lists the dance categories, each pairing a Chinese display label with an ARGB color used in the
 * UI.
 */
package com.example.jumai.ui.screens.zhenghua

import androidx.compose.ui.graphics.Color

// 舞蹈分类
enum class DanceCategory(val displayName: String, val color: Color) {
    ALL("全部", Color(0xFF9B59B6)),
    MY_FAVORITES("我的收藏", Color(0xFFE91E63)),
    GESTURE("手势舞", Color(0xFFE74C3C)),
    FUNNY("搞笑舞", Color(0xFFF39C12)),
    VALUE("价值舞", Color(0xFF27AE60))
}
