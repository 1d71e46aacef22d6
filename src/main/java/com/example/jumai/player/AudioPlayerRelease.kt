package com.example.jumai.player

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * 释放音效播放器资源
 */
private suspend fun CoroutineScope.release() {
        // This takes the same lock as play and resume, so a release cannot run while a player is
        // being created.
        AudioPlayer.mediaPlayerMutex.withLock {
            try {
                AudioPlayer.stopMediaPlayerInternal()
                AudioPlayer.resetPlayerState()
            } catch (e: Exception) {
                Log.e("AudioPlayer", "释放资源时出错: ${e.message}")
            }
        }
}
