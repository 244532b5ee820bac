/*
 * Click action for a shared link: it takes url, or urlPath when url is null, and if that value is
 * not blank it copies it to the clipboard and shows a short toast.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.widget.Toast
import ru.zenrovia.clouddrive.api.ShareInfo
import ru.zenrovia.clouddrive.ui.components.copyToClipboard

@Suppress("LambdaLast", "UnnecessaryParentheses")
internal class SharedLinksCopyIfPresent(
    private val share: ShareInfo,
    private val context: Context,
) : (() -> Unit) {
    override fun invoke() {
        val url = share.url ?: share.urlPath
        // A blank but non-null url still wins over urlPath, so nothing is copied.
        if (!url.isNullOrBlank()) {
            copyToClipboard(context, "share_url", url)
            Toast.makeText(context, "Ссылка скопирована", Toast.LENGTH_SHORT).show()
        }
    }
}
