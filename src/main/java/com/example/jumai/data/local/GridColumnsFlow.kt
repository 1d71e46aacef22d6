package com.example.jumai.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 收藏夹网格列数的 Flow 转换
 */
class GridColumnsFlow(private val unsafeTransform: Flow<Preferences>) : Flow<Int> {
    /**
     * Each preferences snapshot upstream becomes exactly one column count emitted downstream.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        unsafeTransform.collect(GridColumnsCollector(collector))
    }
}
