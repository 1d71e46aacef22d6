package com.example.jumai.ui.screens.personalcenter

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State

import com.example.jumai.update.AutoUpdateService
import com.example.jumai.update.UpdateState

private suspend fun checkForUpdate(
    snackbarHostState: SnackbarHostState,
    autoUpdateService: AutoUpdateService,
    updateState: State<UpdateState>
) {
    // While a check is already running, show a message instead of starting a second manual check.
    if (updateState.value is UpdateState.Checking) {
        snackbarHostState.showSnackbar("正在检查更新...")
    } else {
        autoUpdateService.checkManually()
    }
}
