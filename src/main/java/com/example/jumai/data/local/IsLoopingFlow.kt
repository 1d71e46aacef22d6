package com.example.jumai.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 是否循环播放
 */
class IsLoopingFlow(private val unsafeTransform: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Each preferences snapshot upstream becomes exactly one looping flag emitted downstream.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        unsafeTransform.collect(IsLoopingCollector(collector))
    }
}
