package com.example.jumai.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** 「全部」分类抽屉项 */
@Composable
fun LazyItemScope.AllCategoryDrawerItem(
    selectedCategoryId: String?,
    onCategorySelected: (String?) -> Unit
) {
    // A null selectedCategoryId means "All" is selected; clicking passes null back so the caller
    // clears the category filter. Label colour, weight, icon tint and the selected flag all key
    // off the same null check, so they stay in step.
    NavigationDrawerItem(
        label = {
            Text(
                "全部",
                color = if (selectedCategoryId == null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                fontWeight = if (selectedCategoryId == null) FontWeight.Bold else FontWeight.Normal
            )
        },
        selected = selectedCategoryId == null,
        onClick = { onCategorySelected(null) },
        icon = {
            Icon(
                imageVector = Icons.Default.Home,
                contentDescription = "全部",
                tint = if (selectedCategoryId == null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    )
}
