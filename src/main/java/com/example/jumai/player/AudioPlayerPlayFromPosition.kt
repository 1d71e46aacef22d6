package com.example.jumai.player

import android.util.Log
import kotlinx.coroutines.CoroutineScope

/**
 * 【播放控制】从指定URL开始播放（核心播放逻辑）
 */
internal suspend fun CoroutineScope.playFromPosition(audioId: Int, audioUrl: String) {
        // 先停止当前播放
        AudioPlayer.stopAndWait()
        // Playback must go ahead even if the coordinator fails, so the catch starts playback again
        // instead of rethrowing.
        try {
            // 通知协调器有效果音即将开始播放
            PlaybackCoordinator.notifyEffectStarting(audioId)
            // 启动播放逻辑
            AudioPlayer.startPlayInternal(audioId, audioUrl)
        } catch (e: Exception) {
            Log.e("AudioPlayer", "通知协调器失败: ${e.message}", e)
            // 通知失败仍继续播放
            AudioPlayer.startPlayInternal(audioId, audioUrl)
        }
}
