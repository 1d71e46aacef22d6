package com.example.jumai.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FavoritesCollector(private val unsafeFlow: FlowCollector<Set<Int>>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val favoritesString = value[UserPreferences.KEY_FAVORITES] ?: ""
        // A missing key and an empty string both give an empty set, not a parse.
        val favoritesSet = if (favoritesString.isEmpty()) {
            emptySet()
        } else {
            // A value like "3,x,7,3" yields {3, 7}: non-numbers are dropped and duplicates
            // collapse.
            favoritesString.split(",")
                .mapNotNull { it.toIntOrNull() }
                .toSet()
        }
        unsafeFlow.emit(favoritesSet)
    }

}
