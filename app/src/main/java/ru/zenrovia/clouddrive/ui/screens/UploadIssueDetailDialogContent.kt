/*
 * Adapts uploadIssuesDialogContent to a two-argument function type. The issue id, nine callbacks
 * and the changed and default ints are fixed when the object is built.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.runtime.Composer

internal class UploadIssueDetailDialogContent(
    private val issueId: String,
    private val onDismiss: () -> Unit,
    private val onRetry: (Any?) -> Unit,
    private val onReplace: (Any?) -> Unit,
    private val onRename: (Any?) -> Unit,
    private val onDrop: (Any?) -> Unit,
    private val onSkip: (Any?) -> Unit,
    private val onPath: (Any?) -> Unit,
    private val onNavigate: (Any?) -> Unit,
    private val changed: Int,
    private val default: Int,
) : (Any?, Any?) -> Any? {
    /**
     * composer must be a Composer and force an Int; any other argument type throws
     * ClassCastException before uploadIssuesDialogContent runs.
     */
    override fun invoke(composer: Any?, force: Any?): Any? {
        // The bound values are passed unchanged. Only composer and force are cast per call.
        return uploadIssuesDialogContent(
            issueId, onDismiss, onRetry, onReplace, onRename, onDrop, onSkip, onPath, onNavigate,
            changed, default, composer as Composer, force as Int
        )
    }
}
