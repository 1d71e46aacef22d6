package com.example.jumai.ui.screens.home

import com.example.jumai.network.AudioCategoryData

/** 分类抽屉项 - 点击回调 */
private fun CategorySelectAction(
    onCategorySelected: (String) -> Unit,
    category: AudioCategoryData
) {
    // Always passes a category id; the null "All" case is handled elsewhere.
    onCategorySelected(category.id)
}
