/*
 * Emails a share link on the IO dispatcher, shows a toast, then reloads the share's event list
 * into the caller's state. Errors go to showError with the status state. The loading flag is only
 * ever set to false here, in finally, so every exit path clears it.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.ShareEventInfo
import ru.zenrovia.clouddrive.api.ShareInfo
import ru.zenrovia.clouddrive.security.SecurePrefs

internal suspend fun sendShareEmail(
    context: Context,
    securePrefs: SecurePrefs,
    current: ShareInfo,
    shareEmailTo: MutableState<String>,
    shareEmailMessage: MutableState<String>,
    shareEvents: MutableState<List<ShareEventInfo>>,
    statusText: MutableState<String>,
    shareLoading: MutableState<Boolean>
) {
    try {
        withContext(Dispatchers.IO) {
            MeApiClient.emailShare(
                securePrefs,
                current.id,
                shareEmailTo.value.trim(),
                shareEmailMessage.value
            )
        }
        Toast.makeText(context, "Письмо отправлено", Toast.LENGTH_SHORT).show()
        // Reload the share's event list after a successful send
        shareEvents.value = withContext(Dispatchers.IO) {
            fetchShareEvents(securePrefs, current)
        }
    } catch (e: Exception) {
        // A failure while reloading events also lands here, after the email was sent and the
        // success toast was shown.
        showError(context, statusText, "Ошибка отправки", e)
    } finally {
        shareLoading.value = false
    }
}
