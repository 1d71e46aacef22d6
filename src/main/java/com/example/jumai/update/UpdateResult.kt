/*
 * These are the three outcomes returned by UpdateManager.checkForUpdates; Error carries a readable
 * message.
 */
package com.example.jumai.update

import com.example.jumai.data.model.RemoteVersionInfo

/**
 * 版本检查结果
 */
sealed class UpdateResult {
    object NoUpdateNeeded : UpdateResult()
    data class UpdateAvailable(val versionInfo: RemoteVersionInfo) : UpdateResult()
    data class Error(val message: String) : UpdateResult()
}
