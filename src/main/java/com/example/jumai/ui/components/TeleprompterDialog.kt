/*
 * Shows a script item full screen inside a dialog, with a text-size control and, when an audio
 * effect has the same name as the item's title, a play/pause bar. TeleprompterDialog owns two
 * pieces of state: the text size, which starts at 18, and a playing flag. It passes both as
 * mutable state holders to TeleprompterDialogContent, which lays out the top bar, the scrollable
 * body and the optional audio bar, and writes back to that state from their callbacks.
 */
package com.example.jumai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.jumai.data.local.AudioDatabase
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
     * Size callbacks change the size in steps of 2 within 12 to 24. From 22, adding 2 gives 24,
     * after which the < 24 guard blocks further growth. From 14, subtracting 2 gives the floor of
     * 12. The second divider and the audio bar appear only when hasAudio matches the title.
     */
    @Composable
    fun Content() {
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
                Divider(
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.2f),
                    thickness = 1.dp
                )
                
                // Toggling only flips the shared isAudioPlaying flag, and the icon and label
                // follow that flag.
                AudioControlBar(
                    isPlaying = isAudioPlaying.value,
                    onTogglePlayPause = { isAudioPlaying.value = !isAudioPlaying.value }
                )
            }
        }
    }
}

/**
 * 提词器：台本全屏显示，字号可在 12 到 24 之间调整
 */
@Composable
fun TeleprompterDialog(item: ZhenghuaItem, onDismiss: () -> Unit) {
    // These holders are remembered here rather than in the content class. The content object is
    // rebuilt on every recomposition but keeps the same size and flag for as long as this dialog
    // stays in composition.
    val textSize = remember { mutableFloatStateOf(18f) }
    val isAudioPlaying = remember { mutableStateOf(false) }
    // Turning off the platform default width and filling the Surface makes the dialog cover the
    // whole screen instead of a centred window.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize()) {
            TeleprompterDialogContent(item, onDismiss, textSize, isAudioPlaying).Content()
        }
    }
}

/** 标题、字号调整和关闭 */
@Composable
private fun TopBar(
    item: ZhenghuaItem,
    textSize: Float,
    onIncreaseTextSize: () -> Unit,
    onDecreaseTextSize: () -> Unit,
    onClose: () -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the title all leftover width, so the size buttons and the close icon
        // stay at the end of the row.
        Text("${item.icon} ${item.title}", fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        TextButton(onClick = onDecreaseTextSize) { Text("A-") }
        // The size is printed as an integer, so 18f reads as 18.
        Text("字号 ${textSize.toInt()}")
        TextButton(onClick = onIncreaseTextSize) { Text("A+") }
        IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "关闭") }
    }
}

/** 台本正文（可滚动） */
@Composable
private fun ContentArea(item: ZhenghuaItem, fontSize: TextUnit, modifier: Modifier = Modifier) {
    // The modifier passed in carries weight(1f) from Content, so this column fills the height left
    // between the bars and scrolls its own text.
    Column(modifier = modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text(item.title, fontSize = fontSize, fontWeight = FontWeight.Bold)
        // Line height follows the chosen size at 1.5 times, so 18sp text gets 27sp lines.
        Text(item.description, fontSize = fontSize, lineHeight = fontSize * 1.5f)
    }
}

/** 是否有同名的音效可以配合台本播放 */
private fun hasAudio(title: String): Boolean = AudioDatabase.getAllAudioEffects().any { it.name == title }

/** 配套音频的播放/暂停 */
@Composable
private fun AudioControlBar(isPlaying: Boolean, onTogglePlayPause: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onTogglePlayPause) {
            Icon(if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, contentDescription = if (isPlaying) "暂停" else "播放")
        }
        Text(if (isPlaying) "播放中" else "配套音频")
    }
}
