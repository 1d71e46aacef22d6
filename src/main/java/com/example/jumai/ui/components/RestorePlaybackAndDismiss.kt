package com.example.jumai.ui.components

import android.util.Log
import com.example.jumai.player.PlaybackCoordinator
import kotlinx.coroutines.delay

/**
 * 恢复播放并关闭对话框
 */
suspend fun restorePlaybackAndDismiss(onDismiss: () -> Unit) {
    // 通知协调器恢复播放状态
    try {
        PlaybackCoordinator.notifyVideoStopped()
        Log.d("DanceVideoDialog", "已通知协调器恢复播放状态")
    } catch (e: Exception) {
        Log.e("DanceVideoDialog", "通知协调器恢复失败: ${e.message}", e)
    }

    // 延迟一点时间再关闭弹窗
    delay(100)
    // Runs even if notifying the coordinator threw, so the dialog always closes.
    onDismiss()
}
