package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.net.Uri

// Caches every incoming shared Uri, passing its position in the share list.
internal fun cacheSharedUris(shareUris: List<Uri>, context: Context): List<Uri> {
    // Result matches input order and length; empty input gives empty list.
    return shareUris.mapIndexed { i, uri -> cacheIncomingShare(context, uri, i) }
}
