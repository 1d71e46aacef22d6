package com.example.jumai.data.model

/**
 * 服务器上的版本信息（v.json）
 */
data class RemoteVersionInfo(
    val version: String,
    val versionCode: Int,
    val releaseDate: String,
    val updateContent: List<String>,
    val apkUrl: String,
    val fileSize: String,
    val forceUpdate: Boolean
)
