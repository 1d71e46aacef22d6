package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writeFavoritesGridColumns(columns: Int) {
    // Out-of-range counts are clamped, so 2 stores 3 and 9 stores 6.
    this[UserPreferences.KEY_FAVORITES_GRID_COLUMNS] = columns.coerceIn(3, 6)
}
