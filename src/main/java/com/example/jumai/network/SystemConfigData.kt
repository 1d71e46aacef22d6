/*
 * Carries the system configuration values decoded by kotlinx.serialization from JSON keys written
 * in snake_case.
 */
package com.example.jumai.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so a payload that lacks any of these keys still decodes.
 */
@Serializable
data class SystemConfigData(
    @SerialName("site_name") val siteName: String? = null,
    @SerialName("api_version") val apiVersion: String? = null,
    @SerialName("music_api_url") val musicApiUrl: String? = null,
    @SerialName("upload_max_size") val uploadMaxSize: String? = null,
    @SerialName("supported_formats") val supportedFormats: List<String>? = null
)
