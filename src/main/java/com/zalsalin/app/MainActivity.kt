/*
 * Hosts the Compose UI. It obtains the shared AppViewModel and collects its dark-theme and
 * feed-category flows as lifecycle-aware state. Those two values drive the system-bar icon style
 * and the ZalsaLinTheme wrapped around AppRoot.
 */
package com.zalsalin.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalsalin.app.ui.AppRoot
import com.zalsalin.app.ui.AppViewModel
import com.zalsalin.app.ui.theme.ZalsaLinTheme
import com.zalsalin.app.ui.theme.categoryAccent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val vm: AppViewModel = viewModel()
            // A new emission from either flow recomposes this block, which reruns the SideEffect
            // and recomputes the accent colour.
            val darkTheme by vm.darkTheme.collectAsStateWithLifecycle()
            val feedCategory by vm.feedCategory.collectAsStateWithLifecycle()
            val view = LocalView.current
            // Иконки системных баров — тёмные при светлой теме и наоборот.
            SideEffect {
                // SideEffect runs after every successful recomposition, so the bar icon style
                // follows darkTheme without keeping any extra state.
                val controller = WindowCompat.getInsetsController(window, view)
                controller.isAppearanceLightStatusBars = !darkTheme
                controller.isAppearanceLightNavigationBars = !darkTheme
            }
            ZalsaLinTheme(
                darkTheme = darkTheme,
                accent = categoryAccent(feedCategory)  // тема «подстраивается» под активную категорию
            ) {
                AppRoot(vm)
            }
        }
    }
}
