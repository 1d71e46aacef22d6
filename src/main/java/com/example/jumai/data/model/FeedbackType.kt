/*
 * Enumerates feedback kinds, each pairing a Chinese display name and description with a separate
 * apiValue string.
 */
package com.example.jumai.data.model

/**
 * 反馈类型枚举
 */
enum class FeedbackType(
    val displayName: String,
    val description: String? = null,
    val apiValue: String
) {
    BUG_REPORT("问题反馈", "应用使用中遇到的问题或错误", "problem"),
    SUGGESTION("功能建议", "新功能开发或改进建议", "suggestion"),
    /**
     * All three entries supply a description, though the constructor lets it be null.
     */
    OTHER("其他", "其他类型的反馈或建议", "other")
}
