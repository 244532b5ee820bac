/*
 * Draws the trailing buttons of one shared-link row. A copy button appears only when url or
 * urlPath is non-blank. A revoke button always appears and sets revokeTarget to this share.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.zenrovia.clouddrive.api.ShareInfo
import ru.zenrovia.clouddrive.ui.components.copyToClipboard

@Suppress("ComposableLambdaParameterNaming")
internal class SharedLinksFileRow(
    private val share: ShareInfo,
    private val context: Context,
    private val revokeTarget: MutableState<ShareInfo?>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        if (!share.url.isNullOrBlank() || !share.urlPath.isNullOrBlank()) {
            // Keyed on share and context, so the same onClick lambda survives recompositions until
            // either of them changes.
            val copyAction = remember(share, context) {
                {
                    // Unlike the guard above, url is used only when it is non-blank. For example,
                    // url = " " and urlPath = "p" copies "p".
                    val url = share.url?.takeIf { it.isNotBlank() } ?: share.urlPath.orEmpty()
                    copyToClipboard(context, "share_url", url)
                    Toast.makeText(context, "Ссылка скопирована", Toast.LENGTH_SHORT).show()
                }
            }
            IconButton(onClick = copyAction) { Text("C") }
        }
        // Only records which share to revoke. Nothing is revoked inside this class.
        val revokeAction = remember(share) { { revokeTarget.value = share } }
        IconButton(onClick = revokeAction) { Text("X") }
    }
}
