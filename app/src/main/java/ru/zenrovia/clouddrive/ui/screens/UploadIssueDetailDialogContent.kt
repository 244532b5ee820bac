package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.runtime.Composer

internal class UploadIssueDetailDialogContent(
    private val text: String,
    private val onDismiss: () -> Unit,
    private val onAction1: (Any?) -> Unit,
    private val onAction2: (Any?) -> Unit,
    private val onAction3: (Any?) -> Unit,
    private val onAction4: (Any?) -> Unit,
    private val onAction5: (Any?) -> Unit,
    private val onAction6: (Any?) -> Unit,
    private val onAction7: (Any?) -> Unit,
    private val changed: Int,
    private val changed1: Int,
) : (Any?, Any?) -> Any? {
    /**
     * p1 must be a Composer and p2 an Int; any other argument type throws ClassCastException
     * before uploadIssuesDialogContent runs.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return uploadIssuesDialogContent(
            text, onDismiss, onAction1, onAction2, onAction3, onAction4, onAction5, onAction6, onAction7,
            changed, changed1, p1 as Composer, p2 as Int
        )
    }
}
