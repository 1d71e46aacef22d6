package com.example.jumai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.jumai.ui.screens.zhenghua.ZhenghuaItem

/**
 * 提词器对话框内容Composable
 */
private class TeleprompterDialogContent(
    private val item: ZhenghuaItem,
    private val onDismiss: () -> Unit,
    private val textSize: MutableFloatState,
    private val isAudioPlaying: MutableState<Boolean>
) {
    /**
     * Size buttons change the caller's textSize in 2f steps, checking the limit before each step.
     * An even start from 12 to 24 stays in that range, e.g. 22 → 24, then increase stops. Values
     * outside it are not clamped.
     */
    @Composable
    fun Content() {
        // ContentArea takes all leftover height through weight(1f), so the top bar and audio bar
        // keep their natural height and the text area shrinks instead.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 顶部标题和控制栏
            TopBar(
                item = item,
                textSize = textSize.value,
                onIncreaseTextSize = {
                    if (textSize.value < 24f) textSize.value += 2f
                },
                onDecreaseTextSize = {
                    if (textSize.value > 12f) textSize.value -= 2f
                },
                onClose = onDismiss
            )
            
            Divider(
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.2f),
                thickness = 1.dp
            )
            
            // 内容区域
            ContentArea(
                item = item,
                fontSize = textSize.value.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            )
            
            // 音频控制栏（仅当有音频文件时显示）
            if (hasAudio(item.title)) {
                // This divider appears only together with the audio bar, so there is no trailing
                // line when hasAudio is false.
                Divider(
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.2f),
                    thickness = 1.dp
                )
                
                // The caller owns the play state; this bar only flips the shared boolean.
                AudioControlBar(
                    isPlaying = isAudioPlaying.value,
                    onTogglePlayPause = { isAudioPlaying.value = !isAudioPlaying.value }
                )
            }
        }
    }
}
