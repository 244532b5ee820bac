/*
 * A radio button that is selected while viewMode is "grid". Clicking it stores "grid", which
 * switches FavoritesListContent to rows of three.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun GridViewModeRadioButton(viewMode: MutableState<String>) {
    RadioButton(
        selected = viewMode.value == "grid",
        onClick = { viewMode.value = "grid" }
    )
}
