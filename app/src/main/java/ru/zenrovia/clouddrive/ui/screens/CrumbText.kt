/*
 * Shows a breadcrumb's name on one line, with an ellipsis when it overflows.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

@Composable
internal fun CrumbText(crumb: Crumb) {
    Text(text = crumb.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
