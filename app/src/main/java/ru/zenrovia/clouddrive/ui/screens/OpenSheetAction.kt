/*
 * A zero-argument callback that passes this resource and the shared sheet state to
 * setSheetResource when it is called.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenSheetAction(
    private val resource: BrowserResource,
    private val sheetResource: MutableState<BrowserResource?>,
) : () -> Unit {
    override fun invoke() {
        setSheetResource(sheetResource, resource)
    }
}
