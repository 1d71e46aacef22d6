package com.example.jumai.ui.components

import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

/**
 * 在延迟后准备播放器
 */
suspend fun prepareAfterPlayerError(player: ExoPlayer) {
    delay(1000)
    // Re-prepares the same player after a fixed 1000 ms wait; the caller handles any error raised
    // from prepare.
    player.prepare()
}
