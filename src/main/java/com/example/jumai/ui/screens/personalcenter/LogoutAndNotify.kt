package com.example.jumai.ui.screens.personalcenter

import com.example.jumai.data.repository.UserRepository

suspend fun logoutAndNotify(
    repository: UserRepository,
    onLogout: () -> Unit
) {
    // Logout finishes before onLogout runs; if logout throws, the callback is skipped.
    repository.logout()
    onLogout()
}
