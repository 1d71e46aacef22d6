/*
 * Lists the states UpdateService publishes to the UI. Only UpdateAvailable and Error carry data;
 * the rest are singleton objects, which when-branches match by type.
 */
package com.example.jumai.update

import com.example.jumai.data.model.RemoteVersionInfo

/**
 * 更新状态
 */
sealed class UpdateState {
    object Idle : UpdateState()                    // 空闲状态
    object Checking : UpdateState()                // 正在检查更新
    data class UpdateAvailable(val versionInfo: RemoteVersionInfo) : UpdateState()  // 发现新版本
    object Latest : UpdateState()                  // 已是最新版本
    object Downloading : UpdateState()             // 下载中
    object Downloaded : UpdateState()              // 下载完成
    data class Error(val message: String) : UpdateState()  // 错误
    object Cancelled : UpdateState()               // 已取消
}
