/*
 * Shared colours and two linear gradients. rainbowGradient runs through the same five values as
 * dangerRed, warningYellow, successGreen, primaryBlue and purple, in that order.
 */
package com.example.jumai.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * 界面通用颜色
 */
object WebColors {
    val primaryBlue = Color(0xFF1E88E5)
    val successGreen = Color(0xFF43A047)
    val dangerRed = Color(0xFFE53935)
    val warningYellow = Color(0xFFFFB300)
    val purple = Color(0xFF8E24AA)
}

/**
 * 界面通用渐变
 */
object GradientColors {
    val rainbowGradient = Brush.linearGradient(
        listOf(Color(0xFFE53935), Color(0xFFFFB300), Color(0xFF43A047), Color(0xFF1E88E5), Color(0xFF8E24AA))
    )
    val blueGradient = Brush.linearGradient(listOf(Color(0xFF1E88E5), Color(0xFF42A5F5)))
}
