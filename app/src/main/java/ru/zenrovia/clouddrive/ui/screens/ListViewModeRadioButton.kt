/*
 * A radio button that is selected while viewMode is "list". Clicking it stores "list", so
 * FavoritesListContent shows one resource per item.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ListViewModeRadioButton(viewMode: MutableState<String>) {
    RadioButton(
        selected = viewMode.value == "list",
        onClick = { viewMode.value = "list" }
    )
}
