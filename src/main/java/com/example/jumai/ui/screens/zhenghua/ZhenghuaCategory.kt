/*
 * Defines the two fixed top-level categories, each with a title, subtitle, one-character icon,
 * opaque ARGB accent colour and item list; both constants are built with empty item lists.
 */
package com.example.jumai.ui.screens.zhenghua

import androidx.compose.ui.graphics.Color

data class ZhenghuaCategory(
    val title: String,
    val subtitle: String,
    val icon: String,
    val color: Color,
    val items: List<ZhenghuaItem>
) {
    companion object {
        val DANCE = ZhenghuaCategory(
            title = "舞蹈",
            subtitle = "热门·教学",
            icon = "舞",
            color = Color(0xFF9B59B6),
            items = emptyList()
        )

        val TELEPROMPTER = ZhenghuaCategory(
            title = "提词器",
            subtitle = "直播·带货",
            icon = "词",
            color = Color(0xFF3498DB),
            items = emptyList()
        )

        /**
         * Returns a new array on each call, with DANCE first.
         */
        fun values(): Array<ZhenghuaCategory> = arrayOf(DANCE, TELEPROMPTER)
    }
}
