/*
 * Serializable page of audio items; defaults let missing fields still decode.
 */
package com.example.jumai.network

import kotlinx.serialization.Serializable

@Serializable
data class AudioListData(
    val total: Int = 0,
    val page: Int = 1,
    val list: List<AudioItemData>? = null
)
