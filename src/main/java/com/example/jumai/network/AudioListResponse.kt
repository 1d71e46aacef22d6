/*
 * Decodes a required status code and an optional page of audio items.
 */
package com.example.jumai.network

import kotlinx.serialization.Serializable

@Serializable
data class AudioListResponse(
    val code: Int,
    val data: AudioListData? = null
)
