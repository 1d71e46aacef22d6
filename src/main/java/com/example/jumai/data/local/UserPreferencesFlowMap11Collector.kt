package com.example.jumai.data.local

import androidx.datastore.preferences.core.Preferences
import com.example.jumai.data.model.FavoriteItem
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json

class UserPreferencesFlowMap11Collector(
    private val downstream: FlowCollector<List<FavoriteItem>>,
    private val userPreferences: UserPreferences
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val preferences = value
        val favoritesJson =
            preferences.get(UserPreferences.Companion.KEY_FAVORITE_ITEMS)
        // Missing or blank JSON is resolved by migration from the old storage, using this same
        // snapshot.
        val favorites = if (favoritesJson.isNullOrBlank()) {
            // No favorites in the current format yet; fall back to the old storage
            userPreferences.migrateFromOldFavoritesIfNeeded(preferences)
        } else {
            // Unparseable JSON yields an empty list, not a migration attempt, so corrupt data
            // looks like no favorites.
            try {
                Json.decodeFromString<MutableList<FavoriteItem>>(favoritesJson)
            } catch (e: Exception) {
                emptyList<FavoriteItem>()
            }
        }
        downstream.emit(favorites)
    }
}
