/*
 * Fills the screen with a surface in the theme's background colour. Inside it, it renders the
 * message and device-screen composable for the same activity.
 */
package com.calrotor.cell

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class MainActivityRoot(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colors.background) {
            MainActivityMessages(activity = activity).invoke()
        }
    }
}
