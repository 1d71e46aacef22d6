/*
 * Serializable response envelope whose message and data fall back to null when absent.
 */
package com.example.jumai.network

import kotlinx.serialization.Serializable

@Serializable
data class VideoDetailResponse(
    val code: Int,
    val message: String? = null,
    val data: VideoDetailData? = null
)
