package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

// A tap on the preview shows or hides its controls.
internal suspend fun PointerInputScope.detectPreviewChromeTap(previewChromeVisible: MutableState<Boolean>) {
  // Each tap flips the flag, so two taps in a row restore the starting visibility.
  detectTapGestures(
    onTap = { previewChromeVisible.value = previewChromeVisible.value.not() }
  )
}
