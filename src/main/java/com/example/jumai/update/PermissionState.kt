/*
 * Lists the states the manager publishes. Only Error carries data, which is a message for display.
 */
package com.example.jumai.update

/**
 * 权限状态
 */
sealed class PermissionState {
    object Unknown : PermissionState()
    object Granted : PermissionState()
    object Denied : PermissionState()
    object Requesting : PermissionState()
    data class Error(val message: String) : PermissionState()
}
