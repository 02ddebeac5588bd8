/*
 * Wraps content in MaterialTheme with its default colours, type and shapes.
 */
package com.example.eosystemmobile.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun EOSystemMobileTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
