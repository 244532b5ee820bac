package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

// A tap anywhere on the preview toggles the visibility of its chrome.
internal suspend fun PointerInputScope.PreviewTapDetector(
    previewChromeVisible: MutableState<Boolean>
) {
    // Each tap inverts the flag. detectTapGestures keeps suspending and handling taps until the
    // pointer-input scope is cancelled.
    detectTapGestures(onTap = {
        previewChromeVisible.value = !previewChromeVisible.value
    })
}
