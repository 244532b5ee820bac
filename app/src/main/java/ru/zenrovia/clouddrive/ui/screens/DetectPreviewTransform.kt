/*
 * Feeds pinch and drag gestures into shared scale and offset state for the preview.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectPreviewTransform(
                            previewScale: MutableFloatState,
                            previewOffsetX: MutableFloatState,
                            previewOffsetY: MutableFloatState,
                        ) {
                            detectTransformGestures { _, pan, zoom, _ ->
                                previewScale.floatValue = (previewScale.floatValue * zoom).coerceIn(0.5f, 4f)
                                // Pan is added as raw pixels with no bound and no scaling.
                                previewOffsetX.floatValue += pan.x
                                previewOffsetY.floatValue += pan.y
                            }
                        }
