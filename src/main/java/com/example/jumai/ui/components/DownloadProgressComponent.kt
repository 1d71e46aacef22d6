/*
 * Renders download status for one audio item as a full card and as a compact marker, both driven
 * entirely by the AudioDownloadManager.DownloadState passed in. The card reads error,
 * isDownloaded, isDownloading and progress to choose its background, leading icon or progress
 * ring, status line and trailing action. None of these composables keep download state of their
 * own: clicks are reported through the callbacks with the audio's id, URL and name, and the screen
 * changes only when the caller supplies a new state. Progress goes through a short animation
 * before it reaches the private ring and the percentage text.
 */
package com.example.jumai.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.jumai.download.AudioDownloadManager
import com.example.jumai.ui.theme.WebColors

/**
 * 下载进度指示器
 * 显示下载进度、状态和操作按钮
 */
@Composable
fun DownloadProgressIndicator(
    audioId: Int,
    audioName: String,
    audioUrl: String,
    downloadState: AudioDownloadManager.DownloadState,
    modifier: Modifier = Modifier,
    onDownloadClick: (audioId: Int, audioUrl: String, audioName: String) -> Unit = { _, _, _ -> },
    onRetryClick: (audioId: Int, audioUrl: String, audioName: String) -> Unit = { _, _, _ -> },
    onPauseClick: (audioId: Int) -> Unit = {},
    onCancelClick: (audioId: Int) -> Unit = {}
) {
    // 进度动画
    val animatedProgress by animateFloatAsState(
        targetValue = downloadState.progress,
        animationSpec = tween(
            durationMillis = 300,
            easing = LinearEasing
        )
    )
    
    // The fixed 80dp height minus 16dp padding on each side leaves 48dp of content height, which
    // matches the 48dp status-icon box and progress ring.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .height(80.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = when {
                // Error is checked before isDownloaded, so a state carrying both shows the error
                // colour; the leading icon uses the same order.
                downloadState.error != null -> MaterialTheme.colorScheme.errorContainer
                downloadState.isDownloaded -> MaterialTheme.colorScheme.primaryContainer
                else -> MaterialTheme.colorScheme.surface
            }
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // 状态图标
            Box(
                modifier = Modifier.size(48.dp),
                contentAlignment = Alignment.Center
            ) {
                // The branches are tried in order, so error wins over isDownloaded, and
                // isDownloaded wins over isDownloading; only a state with none of the three shows
                // the download button.
                when {
                    downloadState.error != null -> {
                        Icon(
                            imageVector = Icons.Default.Error,
                            contentDescription = "下载失败",
                            modifier = Modifier.size(24.dp),
                            tint = MaterialTheme.colorScheme.error
                        )
                    }
                    downloadState.isDownloaded -> {
                        Icon(
                            imageVector = Icons.Default.DownloadDone,
                            contentDescription = "下载完成",
                            modifier = Modifier.size(24.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                    // The ring receives the animated value rather than downloadState.progress, so
                    // a jump from 0.2 to 0.8 sweeps smoothly over 300ms instead of snapping.
                    downloadState.isDownloading -> {
                        CircularProgressIndicatorWithProgress(
                            progress = animatedProgress,
                            modifier = Modifier.size(48.dp)
                        )
                    }
                    else -> {
                        // Any state that is not error, downloaded or downloading falls through to
                        // the download button. The effect's own URL is passed, and the name gets
                        // ".mp3" appended.
                        DownloadButton(
                            onClick = { onDownloadClick(audioId, audioUrl, "$audioName.mp3") }
                        )
                    }
                }
            }
            
            // 音频信息和进度
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 音频名称
                Text(
                    text = audioName,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2
                )
                
                // The small gap keeps the status line from touching the name, which may wrap to
                // two lines.
                Spacer(modifier = Modifier.height(4.dp))
                
                // 状态文本
                when {
                    // This status text checks isDownloading before isDownloaded, unlike the icon
                    // and card colour; a state with both flags set shows the percentage here while
                    // the icon shows the completed mark.
                    downloadState.error != null -> {
                        Text(
                            text = downloadState.error ?: "下载失败",
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 12.sp,
                            maxLines = 2
                        )
                    }
                    // The percentage comes from the animated value and is truncated, so 0.456
                    // reads as 45%, and the number counts up during the 300ms animation.
                    downloadState.isDownloading -> {
                        Text(
                            text = "${(animatedProgress * 100).toInt()}% 下载中...",
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 12.sp
                        )
                    }
                    downloadState.isDownloaded -> {
                        Text(
                            text = "已缓存到本地",
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 12.sp
                        )
                    }
                    else -> {
                        Text(
                            text = "点击下载到本地",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp
                        )
                    }
                }
            }
            
            // 操作按钮
            when {
                // The trailing action follows error, then isDownloading, then isDownloaded; the
                // idle state has no trailing control because the leading download button already
                // covers it.
                downloadState.error != null -> {
                    // Retry passes the same arguments as a fresh download: the effect's URL and
                    // the name with ".mp3" appended.
                    IconButton(
                        onClick = { onRetryClick(audioId, audioUrl, "$audioName.mp3") },
                        modifier = Modifier.size(32.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = "重试",
                            modifier = Modifier.size(20.dp)
                        )
                    }
                }
                // Pause reports only the id; any change in what is shown depends on the caller
                // passing a new state.
                downloadState.isDownloading -> {
                    IconButton(
                        onClick = { onPauseClick(audioId) },
                        modifier = Modifier.size(32.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Pause,
                            contentDescription = "暂停",
                            modifier = Modifier.size(20.dp)
                        )
                    }
                }
                downloadState.isDownloaded -> {
                    Box(
                        modifier = Modifier.size(32.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // A 24dp surface with 12dp corner radius is a full circle, which holds the
                        // white check mark inside the 32dp slot used by the other actions.
                        Surface(
                            modifier = Modifier.size(24.dp),
                            shape = RoundedCornerShape(12.dp),
                            color = MaterialTheme.colorScheme.primary
                        ) {
                            Icon(
                                imageVector = Icons.Default.Check,
                                contentDescription = "已完成",
                                modifier = Modifier.padding(4.dp),
                                tint = Color.White
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * 带进度的圆形进度指示器
 */
@Composable
private fun CircularProgressIndicatorWithProgress(
    progress: Float,
    modifier: Modifier = Modifier,
    strokeWidth: Dp = 4.dp,
    backgroundColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    progressColor: Color = WebColors.primaryBlue
) {
    // The canvas forces 48dp whatever size the modifier already sets, so the ring is always drawn
    // at that size.
    Canvas(
        modifier = modifier.size(48.dp)
    ) {
        // dp 换算成当前屏幕的像素宽度
        val strokeWidthPx = strokeWidth.toPx()
        // The circle radius is pulled in by half a stroke so the ring is drawn inside the canvas,
        // e.g. a 48-unit canvas with a 4-unit stroke gives radius 22. The arc below is inset the
        // same way, so it lies on the ring.
        val radius = (size.minDimension - strokeWidthPx) / 2
        
        // 绘制背景圆环
        drawCircle(
            color = backgroundColor,
            radius = radius,
            style = Stroke(width = strokeWidthPx, cap = StrokeCap.Round)
        )
        
        // 绘制进度圆环
        drawArc(
            color = progressColor,
            startAngle = -90f,
            sweepAngle = progress * 360f,
            useCenter = false,
            topLeft = Offset(strokeWidthPx / 2, strokeWidthPx / 2),
            size = Size(size.width - strokeWidthPx, size.height - strokeWidthPx),
            style = Stroke(width = strokeWidthPx, cap = StrokeCap.Round)
        )
    }
}

/**
 * 下载按钮
 */
@Composable
private fun DownloadButton(
    onClick: () -> Unit
) {
    // A 48dp surface with 24dp corners is a circle; the 12dp icon padding leaves a 24dp glyph in
    // the centre. The surface itself takes the click, so the whole circle is tappable.
    Surface(
        onClick = onClick,
        modifier = Modifier.size(48.dp),
        shape = RoundedCornerShape(24.dp),
        color = WebColors.primaryBlue.copy(alpha = 0.1f)
    ) {
        Icon(
            imageVector = Icons.Default.CloudDownload,
            contentDescription = "下载音频",
            modifier = Modifier.padding(12.dp),
            tint = WebColors.primaryBlue
        )
    }
}

/**
 * 简化版下载进度指示器
 * 用于空间受限的场景
 */
@Composable
fun MiniDownloadIndicator(
    downloadState: AudioDownloadManager.DownloadState,
    modifier: Modifier = Modifier.size(16.dp)
) {
    // The order here is downloading, then downloaded, then error, unlike the card, so a
    // downloading state that also carries an error shows the spinner. When none of the three
    // applies, nothing is drawn.
    when {
        downloadState.isDownloading -> {
            // This spinner is indeterminate and ignores downloadState.progress, so the compact
            // marker shows activity, not the percentage. The extra 16dp size is applied on top of
            // the caller's modifier.
            CircularProgressIndicator(
                modifier = modifier.size(16.dp),
                color = WebColors.primaryBlue,
                strokeWidth = 2.dp
            )
        }
        downloadState.isDownloaded -> {
            // Unlike the spinner and error icon, this surface takes the caller's modifier without
            // adding 16dp, so its size comes from the caller; with the default 16dp, the 8dp
            // corners make it a circle.
            Surface(
                modifier = modifier,
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.primary
            ) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = "已缓存",
                    modifier = Modifier.padding(2.dp),
                    tint = Color.White
                )
            }
        }
        downloadState.error != null -> {
            // The error icon is also fixed at 16dp after the caller's modifier, which keeps it the
            // same size as the spinner.
            Icon(
                imageVector = Icons.Default.Error,
                contentDescription = "下载失败",
                modifier = modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.error
            )
        }
    }
}
