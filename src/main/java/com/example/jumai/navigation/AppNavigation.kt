/*
 * Sets up the app's navigation: a Scaffold whose bottom bar follows the current back-stack route,
 * around a NavHost that maps each Screen route to its screen. Moves between top-level screens go
 * through navigateTopLevel. Settings, feedback, category management, login and register are pushed
 * on top with plain navigate, and login and register finish through backToPersonalCenter.
 */
package com.example.jumai.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.jumai.ui.screens.account.FeedbackScreen
import com.example.jumai.ui.screens.account.LoginScreen
import com.example.jumai.ui.screens.account.RegisterScreen
import com.example.jumai.ui.screens.favorites.CategoryManagementScreen
import com.example.jumai.ui.screens.favorites.FavoritesScreen
import com.example.jumai.ui.screens.home.HomeScreen
import com.example.jumai.ui.screens.home.HomeViewModel
import com.example.jumai.ui.screens.music.MusicScreen
import com.example.jumai.ui.screens.personalcenter.PersonalCenterScreen
import com.example.jumai.ui.screens.settings.SettingsScreen
import com.example.jumai.ui.screens.zhenghua.ZhenghuaScreen

/** The five items of the bottom bar, in the order the personal center draws them. */
private val bottomBarItems: List<Triple<Screen, String, ImageVector>> = listOf(
    Triple(Screen.Home, "首页", Icons.Default.Home),
    Triple(Screen.Favorites, "收藏页", Icons.Default.Favorite),
    Triple(Screen.Music, "音乐", Icons.Default.MusicNote),
    Triple(Screen.Zhenghua, "正滑", Icons.Default.LocalFireDepartment),
    Triple(Screen.PersonalCenter, "我的", Icons.Default.Person)
)

/**
 * The app's screens under one NavHost, Home first; the bottom bar shows on the bar's own screens and
 * leads to each of them once its screen is in the graph.
 */
@Composable
fun AppNavHost(navController: NavHostController = rememberNavController()) {
    // Read as Compose state, so the bar and its selection recompose on each navigation.
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Null until the graph shows a destination; while it is null no bar item matches, so the bar
    // stays hidden.
    val currentRoute = backStackEntry?.destination?.route
    Scaffold(
        bottomBar = {
            // The personal center draws the same bar itself.
            if (currentRoute != Screen.PersonalCenter.route && bottomBarItems.any { it.first.route == currentRoute }) {
                NavigationBar {
                    bottomBarItems.forEach { (screen, label, icon) ->
                        NavigationBarItem(
                            icon = { Icon(icon, contentDescription = label) },
                            label = { Text(label) },
                            selected = currentRoute == screen.route,
                            onClick = { navController.navigateTopLevel(screen) }
                        )
                    }
                }
            }
        }
    ) { padding ->
        NavHost(navController, startDestination = Screen.Home.route, modifier = Modifier.padding(padding)) {
            composable(Screen.Home.route) {
                // The application context outlives the screen, so the view model keeps no Activity
                // reference.
                val context = LocalContext.current.applicationContext
                // The initializer runs only when no HomeViewModel exists for this back-stack
                // entry; later recompositions get the same instance.
                HomeScreen(viewModel { HomeViewModel(context) })
            }
            composable(Screen.Favorites.route) {
                // Back goes up the stack; the home action uses navigateTopLevel so that Home is
                // not stacked twice.
                FavoritesScreen(
                    onNavigateBack = { navController.navigateUp() },
                    onNavigateToHome = { navController.navigateTopLevel(Screen.Home) }
                )
            }
            composable(Screen.Zhenghua.route) { ZhenghuaScreen() }
            composable(Screen.Music.route) { MusicScreen() }
            composable(Screen.CategoryManagement.route) {
                CategoryManagementScreen(navController)
            }
            composable(Screen.PersonalCenter.route) {
                // Bar screens are reached with navigateTopLevel, and the rest are pushed above the
                // personal center, which is why backToPersonalCenter can later pop back to it.
                // Logout also pushes Login.
                PersonalCenterScreen(
                    onNavigateToHome = { navController.navigateTopLevel(Screen.Home) },
                    onNavigateToFavorites = { navController.navigateTopLevel(Screen.Favorites) },
                    onNavigateToMusic = { navController.navigateTopLevel(Screen.Music) },
                    onNavigateToZhenghua = { navController.navigateTopLevel(Screen.Zhenghua) },
                    onNavigateToFeedback = { navController.navigate(Screen.Feedback.route) },
                    onNavigateToCategoryManagement = { navController.navigate(Screen.CategoryManagement.route) },
                    onNavigateToSettings = { navController.navigate(Screen.Settings.route) },
                    onNavigateToLogin = { navController.navigate(Screen.Login.route) },
                    onLogout = { navController.navigate(Screen.Login.route) }
                )
            }
            composable(Screen.Settings.route) { SettingsScreen(onNavigateBack = { navController.navigateUp() }) }
            composable(Screen.Feedback.route) { FeedbackScreen(onNavigateBack = { navController.navigateUp() }) }
            composable(Screen.Login.route) {
                // Login can push Register; a successful login returns to the personal center
                // instead of only going up one step.
                LoginScreen(
                    onNavigateBack = { navController.navigateUp() },
                    onNavigateToRegister = { navController.navigate(Screen.Register.route) },
                    onLoggedIn = { navController.backToPersonalCenter() }
                )
            }
            composable(Screen.Register.route) {
                // After registering, backToPersonalCenter pops both Register and Login when they
                // were pushed from the personal center.
                RegisterScreen(
                    onNavigateBack = { navController.navigateUp() },
                    onRegistered = { navController.backToPersonalCenter() }
                )
            }
        }
    }
}

/** Returns to the personal center that led to log in or register, or opens it. */
private fun NavHostController.backToPersonalCenter() {
    // popBackStack returns false when the personal center is not on the stack, and only then is it
    // opened as a top-level screen. With inclusive false, the personal center itself stays.
    if (!popBackStack(Screen.PersonalCenter.route, inclusive = false)) navigateTopLevel(Screen.PersonalCenter)
}

/** Goes to a screen of the bottom bar, keeping one copy of each on the back stack. */
fun NavHostController.navigateTopLevel(screen: Screen) {
    navigate(screen.route) {
        // Pops every entry above the start destination (Home) and saves their state, so switching
        // tabs does not pile up entries.
        popUpTo(graph.findStartDestination().id) { saveState = true }
        // Prevents a second copy when the target is already on top, as when its own bar item is
        // tapped again.
        launchSingleTop = true
        // Brings back the state saved when the target was last popped this way, such as its nested
        // back stack.
        restoreState = true
    }
}
