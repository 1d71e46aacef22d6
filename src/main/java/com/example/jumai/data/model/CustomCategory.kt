/*
 * Category rows for favorites: createDefaultCategories makes one built-in row per AudioCategory
 * entry, while custom rows get an ID from the current time and no category.
 */
package com.example.jumai.data.model

import kotlinx.serialization.Serializable

/**
 * 收藏分类：内置分类对应一个 AudioCategory（id 为其小写名），自定义分类的 category 为 null
 */
@Serializable
data class CustomCategory(
    val id: String,
    val customName: String,
    val isVisible: Boolean = true,
    val category: AudioCategory? = null
) {
    /**
     * A blank customName falls back to the category's name, or to an empty string for a custom
     * row.
     */
    val displayName: String get() = customName.ifBlank { category?.displayName ?: "" }

    val isBuiltInCategory: Boolean get() = category != null

    companion object {
        fun createDefaultCategories(): List<CustomCategory> = AudioCategory.entries.map {
            CustomCategory(id = it.name.lowercase(), customName = it.displayName, category = it)
        }

        fun createCustomCategory(name: String): CustomCategory =
            CustomCategory(id = "custom_${System.currentTimeMillis()}", customName = name)
    }
}
