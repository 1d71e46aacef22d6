/*
 * Holds an app version's name, numeric code and optional date, plus one shared instance for the
 * running build.
 */
package com.example.jumai.data.model

/**
 * 应用版本数据类
 */
data class AppVersion(
    val versionName: String,        // 版本名称，如 "1.0.0"
    val versionCode: Int,           // 版本号，如 1
    val releaseDate: String = ""   // 发布日期
) {
    /**
     * CURRENT_VERSION is created once with the companion and reused by all callers.
     */
    companion object {
        // 当前应用版本
        val CURRENT_VERSION = AppVersion(
            versionName = "1.0.0",
            versionCode = 1,
            releaseDate = "2024-10-24"
        )
    }
}
