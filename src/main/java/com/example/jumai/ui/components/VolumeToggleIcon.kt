package com.example.jumai.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class VolumeToggleIcon(
    private val isMuted: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Reading the state during composition makes the icon switch between the muted and unmuted
        // glyphs whenever the value changes.
        val isMutedValue = isMuted.value
        Icon(
            if (isMutedValue) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
            contentDescription = "静音切换",
            modifier = Modifier.size(14.dp),
            tint = Color.White
        )
    }
}
