/*
 * Sets the status text to a fixed prefix plus the item's name.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.runtime.MutableState

internal fun updateRetryStatus(item: UploadItem, statusText: MutableState<String>) {
    statusText.value = "Повтор · ${item.name}"
}
