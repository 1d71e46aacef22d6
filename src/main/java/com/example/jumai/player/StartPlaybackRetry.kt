package com.example.jumai.player

import android.media.MediaPlayer
import android.util.Log

private suspend fun startPlaybackRetry(audioId: Int, mp: MediaPlayer) {
        _currentPlayingId.value = audioId
        _isPlaying.value = true

        // 恢复播放位置（如果有）
        val seekPos = pendingSeekPosition
        // The pending seek is cleared only after a successful seek; a failed seek keeps it for a
        // later attempt.
        seekPos?.let { position ->
            if (position > 0) {
                try {
                    Log.d(TAG, "⏩ 恢复到位置: ${position}ms")
                    // seekTo takes an Int, so positions beyond Int range would be truncated.
                    mp.seekTo(position.toInt())
                    _currentPosition.value = position
                    pendingSeekPosition = null
                    Log.d(TAG, "✅ 位置恢复成功")
                } catch (e: Exception) {
                    Log.e(TAG, "❌ 位置恢复失败: ${e.message}", e)
                }
            }
        }

        try {
            mp.start()
            val source = if (_isPlayingCached.value) "本地缓存" else "网络URL"
            // Uses the value captured before clearing, so the log still reports the resumed
            // position.
            val posInfo = if (seekPos != null && seekPos > 0) ", 从${seekPos}ms继续" else ""
            Log.i(TAG, "✅ 播放成功: ID=$audioId, 来源=$source$posInfo")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 启动播放失败: ${e.message}")
            // A failed start resets the player even though the playing flags were set above.
            resetPlayerState()
        }
    }
