package com.example.jumai.player

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * 恢复播放
 */
private suspend fun CoroutineScope.resume() {
        AudioPlayer.mediaPlayerMutex.withLock {
            // 检查当前状态
            val isPlayingBefore = AudioPlayer._isPlaying.value
            val currentIdBefore = AudioPlayer._currentPlayingId.value

            Log.d("AudioPlayer", "resume() 被调用，当前_isPlaying=$isPlayingBefore, 当前ID=$currentIdBefore")

            val player = AudioPlayer.mediaPlayer
            if (player != null) {
                try {
                    Log.d("AudioPlayer", "检查mediaPlayer状态: isPlaying=${player.isPlaying}, prepared=${player.duration > 0}")

                    // start() is called only when the player is not already playing.
                    if (!player.isPlaying) {
                        Log.d("AudioPlayer", "调用start()来恢复播放")
                        player.start()

                        // 检查是否真的开始播放了
                        if (player.isPlaying) {
                            Log.d("AudioPlayer", "✅ start()成功，当前位置=${player.currentPosition}ms")
                        } else {
                            Log.w("AudioPlayer", "⚠️ start()调用但isPlaying仍为false")
                        }

                        // 立即更新播放状态
                        AudioPlayer._isPlaying.value = true
                        Log.d("AudioPlayer", "✅ 音效恢复播放成功")
                    } else {
                        Log.d("AudioPlayer", "⚠️ 音效已在播放，无需resume，设置_isPlaying=true")
                        AudioPlayer._isPlaying.value = true
                    }
                } catch (e: Exception) {
                    Log.e("AudioPlayer", "❌ 恢复播放失败: ${e.message}", e)
                    // 如果恢复失败，至少确保状态正确
                    AudioPlayer._isPlaying.value = false
                }
            } else {
                // With no player, nothing is started and _isPlaying keeps its previous value.
                Log.w("AudioPlayer", "❌ MediaPlayer为null，无法resume，当前音效=${AudioPlayer._currentPlayingId.value}")
            }
        }
}
