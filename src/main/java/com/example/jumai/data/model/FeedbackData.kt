package com.example.jumai.data.model

// 反馈数据类
data class FeedbackData(
    val type: FeedbackType,
    val title: String,
    val content: String,
    val contactInfo: String = ""
)
