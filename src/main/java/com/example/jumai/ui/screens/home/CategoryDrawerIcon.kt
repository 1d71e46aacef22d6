package com.example.jumai.ui.screens.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.example.jumai.network.AudioCategoryData

/** 分类抽屉项 - 图标 */
@Composable
private fun CategoryDrawerIcon(
    category: AudioCategoryData,
    selectedCategoryId: String?
) {
    // Same fallback chain as the label, so the icon's content description matches the visible
    // text.
    val displayName = category.displayName ?: (category.name ?: "未命名")
    Icon(
        imageVector = Icons.Default.MusicNote,
        contentDescription = displayName,
        tint = if (selectedCategoryId == category.id) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    )
}
