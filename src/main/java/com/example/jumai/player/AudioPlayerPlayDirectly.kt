package com.example.jumai.player

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * 直接播放指定音频
 */
private suspend fun CoroutineScope.playDirectly(audioId: Int, audioPath: String) {
        // The outer catch covers only the loop-preference lookup and logging, because the inner
        // block catches its own playback errors; a failed lookup falls back to playing once
        // without looping.
        try {
            val shouldLoop = AudioPlayer.userPreferences?.isAudioLooping(audioId) ?: false

            if (AudioPlayer.DEBUG_MODE) {
                Log.d("AudioPlayer", "🔄 音效 $audioId 循环状态: $shouldLoop")
            }

            // Stopping the old player and creating the new one happen under one lock, so another
            // call cannot slip in between and leave two players alive.
            AudioPlayer.mediaPlayerMutex.withLock {
                try {
                    AudioPlayer.stopMediaPlayerInternal()
                    // Resetting the retry count before every new audio gives each one the full
                    // retry budget.
                    AudioPlayer.initRetryCount = 0
                    AudioPlayer.createMediaPlayerWithRetry(audioId, audioPath, shouldLoop)
                } catch (e: Exception) {
                    Log.e("AudioPlayer", "❌ 播放失败: ${e.message}", e)
                    // After a failed start the shared state is reset, so the player is not left
                    // marked as playing.
                    AudioPlayer.resetPlayerState()
                }
            }
        } catch (e: Exception) {
            Log.e("AudioPlayer", "❌ 获取循环状态失败: ${e.message}", e)
            // 获取失败时按不循环播放
            AudioPlayer.mediaPlayerMutex.withLock {
                try {
                    AudioPlayer.stopMediaPlayerInternal()
                    AudioPlayer.initRetryCount = 0
                    AudioPlayer.createMediaPlayerWithRetry(audioId, audioPath, false)
                } catch (e: Exception) {
                    Log.e("AudioPlayer", "❌ 播放失败: ${e.message}", e)
                    AudioPlayer.resetPlayerState()
                }
            }
        }
}
