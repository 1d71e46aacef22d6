package com.example.jumai.ui.screens.personalcenter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Bottom bar as drawn on the personal center screen: five fixed items in order, with only the last
 * one marked selected.
 */
@Composable
private fun RowScope.PersonalCenterNavigationBarContent(
    onNavigateToHome: () -> Unit,
    onNavigateToFavorites: () -> Unit,
    onNavigateToMusic: () -> Unit,
    onNavigateToZhenghua: () -> Unit
) {
    // The first four items are never selected here; each one only hands its click to the matching
    // navigation callback.
    NavigationBarItem(
        icon = { Icon(Icons.Default.Home, contentDescription = "首页") },
        label = { Text("首页") },
        selected = false,
        onClick = onNavigateToHome
    )
    NavigationBarItem(
        icon = { Icon(Icons.Default.Favorite, contentDescription = "收藏页") },
        label = { Text("收藏页") },
        selected = false,
        onClick = onNavigateToFavorites
    )
    NavigationBarItem(
        icon = { Icon(Icons.Default.MusicNote, contentDescription = "音乐") },
        label = { Text("音乐") },
        selected = false,
        onClick = onNavigateToMusic
    )
    NavigationBarItem(
        icon = { Icon(Icons.Default.LocalFireDepartment, contentDescription = "正滑") },
        label = { Text("正滑") },
        selected = false,
        onClick = onNavigateToZhenghua
    )
    // This is the current screen, so it stays selected and its click does nothing.
    NavigationBarItem(
        icon = { Icon(Icons.Default.Person, contentDescription = "我的") },
        label = { Text("我的") },
        selected = true,
        onClick = { }
    )
}
