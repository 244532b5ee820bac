/*
 * Lays out one row of a favorites grid, taken by index from a list of rows, and gives each
 * resource an equal-weight cell. In every cell, click, long press and toggle all select that
 * resource in the shared sheet state.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.FavoriteRowItemContent(
    index: Int,
    items: List<List<FavoriteResource>>,
    sheetResourceDelegate: MutableState<FavoriteResource?>,
) {
    val rowItems = items[index]
    androidx.compose.foundation.layout.Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = androidx.compose.ui.Alignment.Top,
    ) {
        rowItems.forEach { item ->
            FavoriteGridCell(
                item = item,
                onClick = { sheetResourceDelegate.value = item },
                onLongClick = { sheetResourceDelegate.value = item },
                onToggle = { sheetResourceDelegate.value = item },
                modifier = Modifier.weight(1f),
            )
        }

        // Fill the rest of a short row so every cell keeps the same width
        repeat(3 - rowItems.size) {
            // For example, two items get one spacer, so three weights of 1 split the width into
            // thirds. With three or more items the count is zero or negative and repeat adds
            // nothing.
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.weight(1f))
        }
    }
}
