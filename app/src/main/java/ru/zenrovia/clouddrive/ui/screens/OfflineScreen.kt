/*
 * Draws a stateless screen inside the shared CloudScaffold: a top app bar with a title and a back
 * arrow, and a centred body message below it. The only interaction is tapping the arrow, which
 * calls the supplied onBack lambda, so the caller decides what going back means. Nothing is loaded
 * or remembered.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import ru.zenrovia.clouddrive.ui.components.CloudScaffold

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OfflineScreen(onBack: () -> Unit) {
    // The content padding the scaffold hands in is applied after fillMaxSize, so the centred text
    // stays clear of the top bar.
    CloudScaffold(
        topBar = {
            TopAppBar(
                title = { Text("Оффлайн") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
                },
            )
        },
    ) { padding ->
        Text(
            text = "Этот экран будет использован\nдля будущей оффлайн-галереи.",
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        )
    }
}
