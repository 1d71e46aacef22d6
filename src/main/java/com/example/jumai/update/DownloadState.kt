/*
 * Models each stage of an APK download as one sealed value that observers can match exhaustively.
 */
package com.example.jumai.update

/**
 * 下载状态
 */
sealed class DownloadState {
    object Idle : DownloadState()
    object Cancelled : DownloadState()
    data class Downloading(val progress: Int) : DownloadState()
    data class Completed(val localUri: String) : DownloadState()
    data class Error(val message: String) : DownloadState()
}
