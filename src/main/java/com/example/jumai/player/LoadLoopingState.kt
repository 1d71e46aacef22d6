package com.example.jumai.player

import android.util.Log
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private fun loadLoopingState() {
    // Reads the preference asynchronously; _isLooping keeps its previous value until this
    // completes.
    scope.launch {
        try {
            // With no preferences object, nothing is loaded and no error is logged.
            userPreferences?.let {
                val loop = it.isLooping.first()
                _isLooping.value = loop
                Log.d(TAG, "📂 加载循环状态: $loop")
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ 加载循环状态失败: ${e.message}", e)
        }
    }
    }
