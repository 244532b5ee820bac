/*
 * Shows one breadcrumb name on a single line, cut off with an ellipsis when too long.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

@Composable
internal fun RowScope.CrumbLabel(crumb: Crumb, index: Int, crumbs: List<Crumb>) {
    Text(
        text = crumb.name,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = if (index == crumbs.lastIndex) {
            MaterialTheme.typography.titleSmall
        } else {
            MaterialTheme.typography.bodyMedium
        },
    )
}
