/*
 * Three composables each wrap an empty content block in MaterialTheme, so calling any of them
 * draws nothing.
 */
package com.example.jumai.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * 测试简单音乐卡片
 */
@Composable
fun TestSimpleMusicCard() {
    // The theme applies only to content inside this lambda, which has none.
    MaterialTheme {
    }
}

/**
 * 测试紧凑音乐卡片
 */
@Composable
fun TestCompactMusicCard() {
    MaterialTheme {
    }
}

/**
 * 测试极简音乐卡片
 */
@Composable
fun TestMinimalMusicCard() {
    MaterialTheme {
    }
}
