/*
 * Renders an audio item's nullable CacheState in three Compose forms: a round indicator in one of
 * three sizes, a full-width card, and a small fixed-size badge. Each form branches on the same
 * states, and a null state means the cache status is not known yet. Diameters come from
 * getIndicatorSize through CacheIndicatorSize, and readable status text comes from
 * getCacheStatusText, which both the card and the badge use. The card embeds the indicator at
 * MEDIUM size and adds a delete action only for cached audio.
 */
package com.example.jumai.ui.components

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.jumai.cache.CacheState
import com.example.jumai.ui.theme.WebColors

/**
 * 缓存状态指示器 - 显示音频缓存状态
 */
@Composable
fun CacheStatusIndicator(
    cacheState: CacheState?,
    modifier: Modifier = Modifier,
    size: CacheIndicatorSize = CacheIndicatorSize.SMALL
) {
    // The caller's modifier goes only on the outermost element of each branch, and every branch
    // sizes that element to the diameter from getIndicatorSize.
    when (cacheState) {
        is CacheState.NotCached -> {
            // NotCached is the only branch drawn without a tinted circular background, so it is a
            // bare gray icon at the full indicator diameter.
            Icon(
                imageVector = Icons.Default.CloudDownload,
                contentDescription = "未缓存，点击下载",
                modifier = modifier.size(getIndicatorSize(size)),
                tint = Color.Gray
            )
        }
        
        is CacheState.Cached -> {
            // The tinted circle takes the full diameter. The icon inside is 6.dp smaller so a ring
            // of background stays visible, for example a 10.dp icon inside a SMALL 16.dp circle.
            Box(
                modifier = modifier
                    .size(getIndicatorSize(size))
                    .background(
                        WebColors.successGreen.copy(alpha = 0.1f),
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.CloudDone,
                    contentDescription = "已缓存",
                    modifier = Modifier.size(getIndicatorSize(size) - 6.dp),
                    tint = WebColors.successGreen
                )
            }
        }
        
        is CacheState.Downloading -> {
            Box(
                modifier = modifier
                    .size(getIndicatorSize(size))
                    .background(
                        WebColors.primaryBlue.copy(alpha = 0.1f),
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The progress is read through a lambda and is treated as a 0 to 1 fraction,
                // matching the times-100 percentage text. The ring is 4.dp smaller than the
                // circle, so MEDIUM gives a 20.dp ring inside 24.dp.
                CircularProgressIndicator(
                    progress = { cacheState.progress },
                    modifier = Modifier.size(getIndicatorSize(size) - 4.dp),
                    color = WebColors.primaryBlue,
                    strokeWidth = 2.dp,
                    trackColor = Color.Gray.copy(alpha = 0.2f)
                )
                
                // 如果尺寸足够大，显示百分比
                if (size == CacheIndicatorSize.LARGE) {
                    // Only LARGE (36.dp) leaves room for text. toInt truncates rather than rounds,
                    // so a progress of 0.456 shows as 45%.
                    Text(
                        text = "${(cacheState.progress * 100).toInt()}%",
                        color = WebColors.primaryBlue,
                        fontSize = 10.sp
                    )
                }
            }
        }
        
        is CacheState.Error -> {
            Box(
                modifier = modifier
                    .size(getIndicatorSize(size))
                    .background(
                        WebColors.dangerRed.copy(alpha = 0.1f),
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Error,
                    contentDescription = "缓存错误",
                    modifier = Modifier.size(getIndicatorSize(size) - 6.dp),
                    tint = WebColors.dangerRed
                )
            }
        }
        
        // A null state means the check has not finished. It shows an indeterminate spinner with no
        // progress lambda, drawn thinner and in gray so it differs from a real download.
        null -> {
            Box(
                modifier = modifier
                    .size(getIndicatorSize(size))
                    .background(
                        Color.Gray.copy(alpha = 0.2f),
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(getIndicatorSize(size) - 4.dp),
                    color = Color.Gray,
                    strokeWidth = 1.dp
                )
            }
        }
    }
}

/**
 * 缓存状态卡片 - 显示详细的缓存信息
 */
@Composable
fun CacheStatusCard(
    cacheState: CacheState?,
    audioName: String,
    onDeleteCache: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // fillMaxWidth and the 16/8 dp outer padding are chained after the caller's modifier, so every
    // card gets this spacing on top of whatever the caller passes.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 1.dp
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp)
        ) {
            // The text column takes weight 1f of the row, which keeps the indicator at the start
            // and pushes the optional delete button to the end edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // 缓存状态指示器
                CacheStatusIndicator(
                    cacheState = cacheState,
                    size = CacheIndicatorSize.MEDIUM
                )
                
                // 音频信息
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        text = audioName,
                        fontSize = 14.sp,
                        style = MaterialTheme.typography.labelMedium
                    )
                    
                    Spacer(modifier = Modifier.height(4.dp))
                    
                    // This line shares getCacheStatusText with the badge's content description, so
                    // both show the same wording, including the live download percentage.
                    Text(
                        text = getCacheStatusText(cacheState),
                        color = Color.Gray,
                        fontSize = 12.sp,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                
                // 删除按钮（如果有缓存）
                if (cacheState is CacheState.Cached && onDeleteCache != null) {
                    // The button appears only when the audio is Cached and a callback was given,
                    // so a caller that passes no callback gets a read-only card. The callback is
                    // passed unchanged as the click handler.
                    IconButton(
                        onClick = onDeleteCache,
                        modifier = Modifier.size(32.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Delete,
                            contentDescription = "删除缓存",
                            tint = WebColors.dangerRed
                        )
                    }
                }
            }
        }
    }
}

/**
 * 简化的缓存状态徽章
 */
@Composable
fun CacheStatusBadge(
    cacheState: CacheState?,
    modifier: Modifier = Modifier
) {
    // The else branch returns from the composable, so NotCached and null draw nothing at all. Only
    // cached, downloading and error states produce a badge.
    val (backgroundColor, icon) = when (cacheState) {
        is CacheState.Cached -> Pair(
            WebColors.successGreen.copy(alpha = 0.1f),
            Icons.Default.CloudDone
        )
        is CacheState.Downloading -> Pair(
            WebColors.primaryBlue.copy(alpha = 0.1f),
            Icons.Default.Download
        )
        is CacheState.Error -> Pair(
            WebColors.dangerRed.copy(alpha = 0.1f),
            Icons.Default.Error
        )
        else -> return
    }
    
    // The badge is always 24.dp and ignores CacheIndicatorSize. The caller's modifier can still
    // add position or padding.
    Surface(
        modifier = modifier.size(24.dp),
        shape = CircleShape,
        color = backgroundColor
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The 12.dp icon uses the same hue as the background at full opacity. Unlike the
            // indicator, a download shows a plain download icon and no progress ring.
            Icon(
                imageVector = icon,
                contentDescription = getCacheStatusText(cacheState),
                modifier = Modifier.size(12.dp),
                tint = when (cacheState) {
                    is CacheState.Cached -> WebColors.successGreen
                    is CacheState.Downloading -> WebColors.primaryBlue
                    is CacheState.Error -> WebColors.dangerRed
                    else -> Color.Gray
                }
            )
        }
    }
}

/**
 * 获取缓存状态文本
 */
private fun getCacheStatusText(cacheState: CacheState?): String {
    // This when is an expression with no else branch, so a new CacheState subtype will not compile
    // until it gets a text here.
    return when (cacheState) {
        is CacheState.NotCached -> "未缓存 - 点击下载"
        is CacheState.Cached -> "已缓存 (本地文件)"
        is CacheState.Downloading -> "正在缓存 (${(cacheState.progress * 100).toInt()}%)"
        is CacheState.Error -> "缓存错误: ${cacheState.message}"
        // This is the wording for the null case, which the indicator shows as the gray spinner.
        null -> "检查缓存中..."
    }
}

/**
 * 获取指示器尺寸
 */
private fun getIndicatorSize(size: CacheIndicatorSize): Dp {
    // These diameters are the outer sizes. The indicator subtracts 6.dp for icons and 4.dp for
    // progress rings, so SMALL leaves 10.dp and 12.dp respectively.
    return when (size) {
        CacheIndicatorSize.SMALL -> 16.dp
        CacheIndicatorSize.MEDIUM -> 24.dp
        CacheIndicatorSize.LARGE -> 36.dp
    }
}
