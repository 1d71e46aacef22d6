package com.example.jumai.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 收藏列表的 Flow 转换
 */
class FavoritesFlow(private val unsafeTransform: Flow<Preferences>) : Flow<Set<Int>> {
    /**
     * Each collection starts a new collection of the upstream preferences, and every preferences
     * snapshot becomes one emitted set.
     */
    override suspend fun collect(collector: FlowCollector<Set<Int>>) {
        unsafeTransform.collect(
            FavoritesCollector(collector)
        )
    }

}
