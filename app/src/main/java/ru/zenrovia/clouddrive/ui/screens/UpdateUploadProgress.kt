/*
 * Shows a one-based upload counter with the item name, and a percent value from finished items.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal fun updateUploadProgress(
    done: kotlin.jvm.internal.Ref.IntRef,
    total: Int,
    item: UploadItem,
    statusText: MutableState<String>,
    progress: MutableIntState,
) {
    statusText.value = "Выгрузка ${done.element + 1}/$total · ${item.name}"
    // For done 3 and total 4 this gives 75; it is capped at 99.
    progress.intValue = ((done.element * 100.0 / total).toInt()).coerceIn(0, 99)
}
