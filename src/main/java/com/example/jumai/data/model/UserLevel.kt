/*
 * Lists the user tiers, each carrying a Chinese display label.
 */
package com.example.jumai.data.model

enum class UserLevel(val displayName: String) {
    NORMAL("普通用户"),
    GOLD("黄金会员"),
    PLATINUM("铂金会员"),
    VIP("VIP会员")
}
