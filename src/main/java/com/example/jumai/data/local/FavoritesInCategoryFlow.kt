package com.example.jumai.data.local

import com.example.jumai.data.model.FavoriteItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect

/**
 * Re-emits every upstream list filtered to one category, keeping upstream order; an unmatched
 * category emits an empty list.
 */
private class FavoritesInCategoryFlow(
    private val upstream: Flow<List<FavoriteItem>>,
    private val categoryId: String
) : Flow<List<FavoriteItem>> {
    override suspend fun collect(collector: FlowCollector<List<FavoriteItem>>) {
        upstream.collect { items -> collector.emit(items.filter { it.categoryId == categoryId }) }
    }
}
