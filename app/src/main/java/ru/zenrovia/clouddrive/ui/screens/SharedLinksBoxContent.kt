/*
 * Builds the body of a Box that shows the user's share links in one scrolling LazyColumn. A status
 * item always comes first. It is followed by exactly one of three things: a not-enrolled notice,
 * an empty-list notice, or one FileRow per share. The shares list is read during composition, so
 * replacing shares.value rebuilds the rows. revokeTarget is only handed on to each row's trailing
 * content.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.zenrovia.clouddrive.api.ShareInfo
import ru.zenrovia.clouddrive.ui.components.FileRow
import ru.zenrovia.clouddrive.ui.components.displayTimestamp
import ru.zenrovia.clouddrive.ui.components.resourceTypeLabel

/**
 * Returns a lambda rather than being a composable itself, so the caller must invoke it inside a
 * Box. Outer padding keeps the caller's insets and adds to them; for example, a top inset of 56dp
 * becomes 68dp.
 */
fun sharedLinksBoxContent(
    padding: PaddingValues,
    enrolled: Boolean,
    context: Context,
    statusText: MutableState<String>,
    shares: MutableState<List<ShareInfo>>,
    revokeTarget: MutableState<ShareInfo?>,
): @Composable BoxScope.() -> Unit = {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 16.dp,
            top = padding.calculateTopPadding() + 12.dp,
            end = 16.dp,
            bottom = padding.calculateBottomPadding() + 24.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The helper returns a lambda, which is applied to this item's scope through (this).
        item { SharedLinksStatusItem(statusText)(this) }
        when {
            // Enrollment is checked before the list, so a non-enrolled user sees only the notice
            // even when shares holds entries.
            !enrolled -> item { SharedLinksNotEnrolled() }
            shares.value.isEmpty() -> item { SharedLinksEmpty() }
            else -> {
                val list = shares.value
                // Keying by id keeps each row tied to its share when the list changes; duplicate
                // ids make LazyColumn throw.
                items(list, key = { it.id }) { share ->
                    val title = "${resourceTypeLabel(share.resourceType)} #${share.resourceId}"
                    // A null expiresAt shows the fixed no-limit label instead of a timestamp.
                    val expiresText = share.expiresAt?.let { displayTimestamp(it) } ?: "без срока"
                    val createdText = displayTimestamp(share.createdAt)
                    val subtitle = buildString {
                        append("Истекает: $expiresText")
                        append(" · Создана: $createdText")
                        // The count is shown only when a limit exists, for example "3/10".
                        if (share.maxDownloads != null) {
                            append(" · ${share.downloadCount}/${share.maxDownloads}")
                        }
                    }
                    // A tap or a long press copies the link; the row's buttons copy and revoke.
                    FileRow(
                        title = title,
                        subtitle = subtitle,
                        isFolder = share.resourceType == "folder",
                        onClick = SharedLinksCopyIfPresent(share, context),
                        onLongClick = SharedLinksCopyIfPresentAlt(share, context),
                        trailing = { SharedLinksFileRow(share, context, revokeTarget)(this) },
                    )
                }
            }
        }
    }
}
