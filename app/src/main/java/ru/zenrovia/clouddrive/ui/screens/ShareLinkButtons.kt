/*
 * Shows a row of two small text buttons that both act on share?.url. The copy button writes the
 * URL to the clipboard under the label "share_url" and shows a short toast. The share button hands
 * the URL to shareUrlExternally. Both buttons are enabled only while shareLoading is false and the
 * URL is neither null nor blank.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.zenrovia.clouddrive.api.ShareInfo
import ru.zenrovia.clouddrive.ui.components.copyToClipboard

// Row with the "copy link" and "share link" buttons; both are disabled while loading or when there is no URL.
internal class ShareLinkButtons(private val share: ShareInfo?, private val context: Context, private val shareLoading: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // Keyed on share and context, so a new share object gives a click lambda that reads
            // the new URL.
            TextButton(onClick = remember(share, context) {
                {
                    val url = share?.url
                    // The lambda checks only for null; blank URLs are kept out by the enabled
                    // condition rather than by this check.
                    if (url != null) {
                        copyToClipboard(context, "share_url", url)
                        Toast.makeText(context, "Ссылка скопирована", Toast.LENGTH_SHORT).show()
                    }
                }
            }, enabled = (!shareLoading.value && !share?.url.isNullOrBlank()), content = { Text(text = "Скопировать", fontSize = 12.sp) })
            // Uses the same keys and null check as the copy button, so both buttons always act on
            // the same URL.
            TextButton(onClick = remember(share, context) {
                {
                    val url = share?.url
                    if (url != null) shareUrlExternally(context, url)
                }
            }, enabled = (!shareLoading.value && !share?.url.isNullOrBlank()), content = { Text(text = "Поделиться", fontSize = 12.sp) })
        }
    }
}
