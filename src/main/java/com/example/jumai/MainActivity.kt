package com.example.jumai

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.example.jumai.ui.screens.SplashScreen

/** The launcher Activity: the splash, then the app's first screen. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                SplashScreen()
            }
        }
    }

    companion object {
        /** One progress cycle of SplashScreen. */
        const val SPLASH_DURATION_MS = 2500L
    }
}
