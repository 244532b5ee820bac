/*
 * Toggles the shared preview chrome flag on every single tap, so one tap hides the chrome and the
 * next tap shows it again.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectPreviewTap(previewChromeVisible: MutableState<Boolean>) {
                            detectTapGestures(onTap = {
                                previewChromeVisible.value = !previewChromeVisible.value
                            })
                        }
