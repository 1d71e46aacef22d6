package com.example.jumai.ui.screens.zhenghua

// 类型枚举
enum class ContentType {
    /**
     * Enum order sets ordinal values, so reordering changes them.
     */
    VIDEO,    // 视频卡片
    IMAGE_TEXT,  // 图文卡片
    TEXT,     // 纯文字卡片
    GRID        // 网格卡片
}
