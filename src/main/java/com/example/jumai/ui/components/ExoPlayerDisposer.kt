package com.example.jumai.ui.components

import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * ExoPlayer资源释放效果
 */
class ExoPlayerDisposer(
    private val exoPlayer: ExoPlayer
) : DisposableEffectResult {
    /**
     * The order is stop, clear, release; a player cannot be used after release, and any failure is
     * only logged.
     */
    override fun dispose() {
        try {
            exoPlayer.stop()
            exoPlayer.clearMediaItems()
            exoPlayer.release()
            Log.d("DanceVideoDialog", "ExoPlayer资源已释放")
        } catch (e: Exception) {
            Log.e("DanceVideoDialog", "释放ExoPlayer资源失败: ${e.message}", e)
        }
    }
}
