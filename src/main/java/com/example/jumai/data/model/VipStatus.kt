/*
 * Lists VIP membership states, from none to lifetime, each with a label.
 */
package com.example.jumai.data.model

enum class VipStatus(val displayName: String) {
    NONE("非VIP"),
    NORMAL("普通VIP"),
    PREMIUM("高级VIP"),
    LIFETIME("终身VIP")
}
