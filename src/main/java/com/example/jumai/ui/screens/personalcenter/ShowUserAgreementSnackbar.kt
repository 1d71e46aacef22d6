package com.example.jumai.ui.screens.personalcenter

import androidx.compose.material3.SnackbarHostState

/**
 * This only shows a notice; the agreement itself is not opened here.
 */
private suspend fun showUserAgreementSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("即将打开用户协议")
}
