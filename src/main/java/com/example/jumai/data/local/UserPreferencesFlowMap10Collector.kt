package com.example.jumai.data.local

import androidx.datastore.preferences.core.Preferences
import com.example.jumai.data.model.AudioCategory
import com.example.jumai.data.model.CustomCategory
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json

class UserPreferencesFlowMap10Collector(
    private val downstream: FlowCollector<List<CustomCategory>>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val preferences = value
        val categoriesJson =
            preferences.get(UserPreferences.Companion.KEY_CUSTOM_CATEGORIES)
        // A missing or blank value means categories were never saved in the list form, so defaults
        // are built instead.
        val categories = if (categoriesJson.isNullOrBlank()) {
            // Carry over the legacy per-category visibility flags, if any were stored
            val hasOldConfig = listOf(
                UserPreferences.Companion.KEY_CATEGORY_POPULAR_VISIBLE,
                UserPreferences.Companion.KEY_CATEGORY_GAME_VISIBLE,
                UserPreferences.Companion.KEY_CATEGORY_ENTERTAINMENT_VISIBLE,
                UserPreferences.Companion.KEY_CATEGORY_COMEDY_VISIBLE,
                UserPreferences.Companion.KEY_CATEGORY_SPORTS_VISIBLE
            ).any { preferences.get(it) != null }
            // Only when at least one legacy visibility flag exists are defaults adjusted;
            // otherwise plain defaults are returned.
            if (hasOldConfig) {
                val defaults = CustomCategory.Companion.createDefaultCategories()
                defaults.map { cat ->
                    val isVisible = when (cat.category) {
                        // An absent individual flag counts as visible, so a partially saved legacy
                        // config hides only categories explicitly stored as false.
                        AudioCategory.POPULAR -> preferences.get(UserPreferences.Companion.KEY_CATEGORY_POPULAR_VISIBLE) ?: true
                        AudioCategory.GAME -> preferences.get(UserPreferences.Companion.KEY_CATEGORY_GAME_VISIBLE) ?: true
                        AudioCategory.ENTERTAINMENT -> preferences.get(UserPreferences.Companion.KEY_CATEGORY_ENTERTAINMENT_VISIBLE) ?: true
                        AudioCategory.COMEDY -> preferences.get(UserPreferences.Companion.KEY_CATEGORY_COMEDY_VISIBLE) ?: true
                        AudioCategory.SPORTS -> preferences.get(UserPreferences.Companion.KEY_CATEGORY_SPORTS_VISIBLE) ?: true
                        else -> true
                    }
                    cat.copy(isVisible = isVisible)
                }
            } else {
                CustomCategory.Companion.createDefaultCategories()
            }
        } else {
            // Malformed JSON falls back to defaults rather than failing the flow, so one bad write
            // never stops emissions.
            try {
                Json.decodeFromString<MutableList<CustomCategory>>(categoriesJson)
            } catch (e: Exception) {
                CustomCategory.Companion.createDefaultCategories()
            }
        }
        downstream.emit(categories)
    }
}
