/*
 * Runs the whole app in one activity. `by viewModels` creates StitchViewModel through its Factory
 * with this activity's contentResolver, and the same instance is returned on later access. A dark
 * Material theme then wraps MainScreen, which reads and drives that model.
 */
package com.example.imagestitcher

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import com.example.imagestitcher.ui.screens.MainScreen
import com.example.imagestitcher.viewmodel.StitchViewModel

class MainActivity : ComponentActivity() {

    private val viewModel: StitchViewModel by viewModels { StitchViewModel.Factory(contentResolver) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                MainScreen(viewModel)
            }
        }
    }
}
