/*
 * Flips preview chrome visibility on each tap; as a suspending PointerInputScope extension it must
 * run inside a pointerInput block.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectPreviewTapGestures(
    previewChromeVisible: MutableState<Boolean>,
) = detectTapGestures {
    previewChromeVisible.value = !previewChromeVisible.value
}
