package com.example.jumai

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.example.jumai.data.repository.UserRepository
import com.example.jumai.navigation.AppNavHost
import com.example.jumai.ui.components.UpdateDialog
import com.example.jumai.ui.screens.SplashScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The launcher Activity: the splash, then the app's first screen, with the update dialog over it. */
class MainActivity : ComponentActivity() {

    // The installer-permission screen answers nothing useful here; onResume re-checks the permission.
    private val installPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate as well, so MyApplication holds this activity and its launcher from
        // creation on, not only from the first resume.
        MyApplication.currentActivity = this
        MyApplication.installPermissionLauncher = installPermissionLauncher
        // Restores the last session at start, refreshing its token when it is near its end.
        lifecycleScope.launch {
            UserRepository(applicationContext, MyApplication.userPreferences).restoreSessionIfNeeded()
        }
        setContent {
            MaterialTheme {
                // The splash shows for one progress cycle, then the app's screens.
                var showSplash by remember { mutableStateOf(true) }
                // The Unit key runs this once per composition; remember does not survive activity
                // recreation, so a rotation shows the splash again for the full 2500 ms.
                LaunchedEffect(Unit) {
                    delay(SPLASH_DURATION_MS)
                    showSplash = false
                }
                if (showSplash) SplashScreen() else AppNavHost()

                // Drawn after the splash or the nav host, so the dialog sits over either of them,
                // the splash included.
                val updateService = MyApplication.autoUpdateService
                val showUpdateDialog by updateService.showUpdateDialog.collectAsState()
                if (showUpdateDialog) {
                    UpdateDialog(updateService)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Resuming makes this the current activity again if another instance took the slot
        // meanwhile.
        MyApplication.currentActivity = this
        MyApplication.installPermissionManager.onResume()
    }

    override fun onDestroy() {
        // Clears the shared references only if no newer instance has replaced them, so a destroyed
        // activity never wipes a live one's launcher.
        if (MyApplication.currentActivity === this) {
            MyApplication.currentActivity = null
            MyApplication.installPermissionLauncher = null
        }
        super.onDestroy()
    }

    companion object {
        /** One progress cycle of SplashScreen. */
        const val SPLASH_DURATION_MS = 2500L
    }
}
