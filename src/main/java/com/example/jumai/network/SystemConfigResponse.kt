/*
 * Pairs a required numeric code with configuration data, which decodes as null when absent.
 */
package com.example.jumai.network

import kotlinx.serialization.Serializable

@Serializable
data class SystemConfigResponse(
    val code: Int,
    val data: SystemConfigData? = null
)
