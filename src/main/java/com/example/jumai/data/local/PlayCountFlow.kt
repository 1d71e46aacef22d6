package com.example.jumai.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 播放次数
 */
class PlayCountFlow (private val unsafeTransform: Flow<Preferences>) : Flow<Int> {
    /**
     * Each preferences snapshot upstream becomes exactly one play count emitted downstream.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        unsafeTransform.collect(PlayCountCollector(collector))
    }
}
