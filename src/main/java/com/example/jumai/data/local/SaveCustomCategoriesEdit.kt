package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.example.jumai.data.model.CustomCategory

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Replaces the whole stored list; passing an empty list stores "[]".
 */
internal fun MutablePreferences.saveCustomCategoriesEdit(categories: List<CustomCategory>) {
    val categoriesJson = Json.encodeToString(categories)
    this[UserPreferences.KEY_CUSTOM_CATEGORIES] = categoriesJson
}
