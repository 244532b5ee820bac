/*
 * Builds the favorites screen as one lazy column. A status card always comes first, followed by
 * exactly one of these: an enrollment hint, an empty hint, a grid of three resources per row, or a
 * list with one resource per item. The branch depends on enrolled, loading, resources and
 * viewMode, and sheetResource is passed on to the item composables.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxScope.FavoritesListContent(
    padding: PaddingValues,
    enrolled: Boolean,
    resources: List<FavoriteResource>,
    statusText: MutableState<String>,
    transferVisible: MutableState<Boolean>,
    progress: MutableIntState,
    loading: MutableState<Boolean>,
    viewMode: MutableState<String>,
    sheetResource: MutableState<FavoriteResource?>
) {
    // Top and bottom padding add the incoming insets to 12.dp and 24.dp, while start and end use a
    // fixed 16.dp and ignore the incoming padding.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 16.dp,
            top = padding.calculateTopPadding() + 12.dp,
            end = 16.dp,
            bottom = padding.calculateBottomPadding() + 24.dp
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            FavoritesStatusCard(statusText.value, transferVisible.value, progress.intValue)
        }
        // The order of checks matters. An unenrolled state beats everything, and the empty hint
        // needs loading to be false, so an empty list while loading shows only the status card.
        if (!enrolled) {
            item { FavoritesEnrollmentHint() }
        } else if (resources.isEmpty() && !loading.value) {
            item { FavoritesEmptyHint() }
        } else if (viewMode.value == "grid") {
            // Grid rows hold three resources each; a row's key joins the keys of its resources.
            val rows = resources.chunked(3)
            // For example, 7 resources give rows of 3, 3 and 1, so there are 3 items, and the last
            // row's key holds one resource key.
            items(
                rows.size,
                key = { index -> rows[index].joinToString("-") { "${it.resourceType}-${it.id}" } }
            ) { index ->
                FavoriteRowItemContent(index, rows, sheetResource)
            }
        } else {
            // Any viewMode other than "grid" lands here. Each key joins resourceType and id, so
            // two resources sharing both would give duplicate keys.
            items(resources.size, key = { index -> "${resources[index].resourceType}-${resources[index].id}" }) { index ->
                FavoriteItemContent(resources, sheetResource)(this, index)
            }
        }
    }
}
