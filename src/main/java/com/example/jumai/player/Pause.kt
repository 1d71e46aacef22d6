package com.example.jumai.player

import android.util.Log
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

fun pause() {
    scope.launch {
        // Holding the mutex keeps pause from interleaving with other player operations that take
        // the same lock.
        mediaPlayerMutex.withLock {
            // ⭐ 入口日志
            val isPlaying = _isPlaying.value
            val currentId = _currentPlayingId.value
            Log.d(TAG, "pause() 被调用，当前_isPlaying=$isPlaying, 当前ID=$currentId")

            mediaPlayer?.let { mp ->
                try {
                    if (mp.isPlaying) {
                        // Position is read before pause so the saved value matches where playback
                        // stopped.
                        val currentPos = mp.currentPosition.toLong()
                        _currentPosition.value = currentPos
                        Log.d(TAG, "暂停音效播放，当前位置: ${currentPos}ms, 总时长: ${mp.duration}ms")
                        mp.pause()
                        _isPlaying.value = false
                        Log.d(TAG, "✅ 暂停播放成功，已保存位置: ${currentPos}ms")
                    } else {
                        Log.d(TAG, "⚠️ 音效未在播放，无需暂停")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "❌ 暂停播放失败: ${e.message}", e)
                    // On failure the state is still marked not playing, so the flag can disagree
                    // with the player.
                    _isPlaying.value = false
                }
            } ?: run {
                Log.w(TAG, "⚠️ MediaPlayer为null，无法暂停")
            }
        }
    }
    }
