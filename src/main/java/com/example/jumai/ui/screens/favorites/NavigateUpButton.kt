package com.example.jumai.ui.screens.favorites

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

// 返回按钮Lambda
internal class NavigateUpButton(
    private val navController: NavController
) {
    @Composable
    operator fun invoke() {
        // The icon content is a shared composable lambda; tapping pops one entry off the
        // navigation back stack.
        IconButton(
            onClick = { navController.navigateUp() },
            content = ComposableSingletonsCategoryManagementScreenKt.lambda2
        )
    }
}
