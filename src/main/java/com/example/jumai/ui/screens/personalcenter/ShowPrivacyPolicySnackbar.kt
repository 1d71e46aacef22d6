package com.example.jumai.ui.screens.personalcenter

import androidx.compose.material3.SnackbarHostState

/**
 * This only shows a notice; the policy itself is not opened here.
 */
private suspend fun showPrivacyPolicySnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("即将打开隐私政策")
}
