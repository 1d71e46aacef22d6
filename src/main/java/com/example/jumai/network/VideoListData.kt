/*
 * Serializable paged video list; every field defaults to null, so missing keys still decode.
 */
package com.example.jumai.network

import kotlinx.serialization.Serializable

@Serializable
data class VideoListData(
    val total: Int? = null,
    val page: Int? = null,
    val limit: Int? = null,
    val list: List<VideoData>? = null
)
