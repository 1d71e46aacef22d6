package com.example.jumai.network

import kotlinx.serialization.Serializable

/**
 * 通用API响应包装
 */
@Serializable
data class ApiResponse<T>(
    val code: Int,
    val message: String? = null,
    val data: T? = null
)
