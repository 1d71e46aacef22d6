package com.example.jumai.ui.screens.home

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

import com.example.jumai.network.AudioCategoryData

/** 分类抽屉项 - 文本标签 */
@Composable
private fun CategoryDrawerLabel(
    category: AudioCategoryData,
    selectedCategoryId: String?
) {
    // Falls back from displayName to name, then to the fixed "未命名" text, so the label is never
    // empty when both are null.
    val displayName = category.displayName ?: (category.name ?: "未命名")
    // A null selection never matches here, so only the "All" item shows as selected then.
    val isSelected = selectedCategoryId == category.id
    Text(
        displayName,
        color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
        fontSize = 14.sp,
        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
