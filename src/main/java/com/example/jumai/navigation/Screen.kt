/*
 * Defines every navigation destination as a singleton subclass, each carrying the fixed route
 * string that identifies it in the navigation graph.
 */
package com.example.jumai.navigation

sealed class Screen(val route: String) {
    object Home : Screen("home")
    object Login : Screen("login")
    object Register : Screen("register")
    object PersonalCenter : Screen("personal_center")
    object Settings : Screen("settings")
    object Favorites : Screen("favorites")
    object Zhenghua : Screen("zhenghua")
    object Music : Screen("music")
    object Feedback : Screen("feedback")
    object CategoryManagement : Screen("category_management")
}
