package com.example.jumai.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.media3.exoplayer.ExoPlayer

import com.example.jumai.ui.screens.zhenghua.ZhenghuaItem

internal class VideoTopBarOverlayContent(
    private val item: ZhenghuaItem,
    private val exoPlayer: ExoPlayer,
    private val onDismiss: () -> Unit
) {
    /**
     * The callback is remembered and rebuilt only when the player or dismiss callback changes, so
     * the overlay gets a stable lambda across recompositions.
     */
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Stops playback before dismissing the dialog
        val onDismissWithSave = remember(exoPlayer, onDismiss) {
            { exoPlayer.stop(); onDismiss() }
        }
        VideoTopBarOverlay(item, onDismissWithSave)
    }
}
