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
import com.example.jumai.ui.screens.home.HomeScreen
import com.example.jumai.ui.screens.home.HomeViewModel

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
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    Scaffold(
        bottomBar = {
            if (bottomBarItems.any { it.first.route == currentRoute }) {
                NavigationBar {
                    bottomBarItems.forEach { (screen, label, icon) ->
                        NavigationBarItem(
                            icon = { Icon(icon, contentDescription = label) },
                            label = { Text(label) },
                            selected = currentRoute == screen.route,
                            enabled = navController.graph.findNode(screen.route) != null,
                            onClick = { navController.navigateTopLevel(screen) }
                        )
                    }
                }
            }
        }
    ) { padding ->
        NavHost(navController, startDestination = Screen.Home.route, modifier = Modifier.padding(padding)) {
            composable(Screen.Home.route) {
                val context = LocalContext.current.applicationContext
                HomeScreen(viewModel { HomeViewModel(context) })
            }
        }
    }
}

/** Goes to a screen of the bottom bar, keeping one copy of each on the back stack. */
fun NavHostController.navigateTopLevel(screen: Screen) {
    navigate(screen.route) {
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
