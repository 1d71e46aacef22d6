package com.example.jumai.data.local

import com.example.jumai.data.model.FavoriteItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect

/**
 * Emits one set per upstream list; duplicates of an audioId in the category collapse, and an empty
 * category yields an empty set.
 */
private class FavoriteIdsInCategoryFlow(
    private val upstream: Flow<List<FavoriteItem>>,
    private val categoryId: String
) : Flow<Set<Int>> {
    override suspend fun collect(collector: FlowCollector<Set<Int>>) {
        upstream.collect { items ->
            collector.emit(items.filter { it.categoryId == categoryId }.map { it.audioId }.toSet())
        }
    }
}
