/*
 * Applies pinch and drag gestures to the preview: zoom multiplies the scale, clamped to 0.5–4, and
 * pan shifts the offsets.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectPreviewTransformGestures(
    previewScale: MutableFloatState,
    previewOffsetX: MutableFloatState,
    previewOffsetY: MutableFloatState,
) = detectTransformGestures { _, pan, zoom, _ ->
    previewScale.floatValue =
        (previewScale.floatValue * zoom).coerceIn(0.5f, 4f)
    // Pan adds up unclamped and unscaled, e.g. two 10px drags give offset 20.
    previewOffsetX.floatValue += pan.x
    previewOffsetY.floatValue += pan.y
}
