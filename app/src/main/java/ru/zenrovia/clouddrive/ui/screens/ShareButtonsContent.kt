/*
 * Shows a row of two text buttons for a share link. One copies the link to the clipboard and shows
 * a short toast; the other passes the link to shareUrlExternally. Both read the nullable share
 * info and the loading flag given at construction, so the caller owns and updates that state.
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
import androidx.compose.ui.unit.dp
import ru.zenrovia.clouddrive.api.ShareInfo
import ru.zenrovia.clouddrive.ui.components.copyToClipboard

internal class ShareButtonsContent(
    private val info: ShareInfo?,
    private val context: Context,
    private val shareLoading: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(
                onClick = {
                    info?.url?.let { u ->
                        copyToClipboard(context, "share_url", u)
                        Toast.makeText(context, "Ссылка скопирована", Toast.LENGTH_SHORT).show()
                    }
                },
                enabled = !shareLoading.value && !info?.url.isNullOrBlank()
            ) { Text("Скопировать") }
            TextButton(
                onClick = { info?.url?.let { shareUrlExternally(context, it) } },
                enabled = !shareLoading.value && !info?.url.isNullOrBlank()
            ) { Text("Поделиться") }
        }
    }
}
