package com.example.jumai.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 音量的 Flow 转换
 */
class VolumeFlow(private val unsafeTransform: Flow<Preferences>) : Flow<Float> {
    /**
     * Each preferences snapshot upstream becomes exactly one volume value downstream, in the same
     * order.
     */
    override suspend fun collect(collector: FlowCollector<Float>) {
        unsafeTransform.collect(VolumeCollector(collector))
    }
}
