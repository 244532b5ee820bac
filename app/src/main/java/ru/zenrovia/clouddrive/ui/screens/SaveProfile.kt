/*
 * Sends the edited display name to the server, then mirrors the returned profile into the
 * on-screen state and the SecurePrefs cache. `saveProfile` runs the request on `Dispatchers.IO`
 * and applies the result back on the caller's dispatcher. It never sets `saving` to true itself,
 * but always clears it in `finally`.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.UserProfile
import ru.zenrovia.clouddrive.security.SecurePrefs

suspend fun saveProfile(
    context: Context,
    securePrefs: SecurePrefs,
    displayName: MutableState<String>,
    email: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    try {
        val profile = withContext(Dispatchers.IO) {
            // The name is trimmed before sending, so leading and trailing spaces are never saved.
            MeApiClient.updateProfile(securePrefs, displayName.value.trim())
        }
        applyProfile(securePrefs, displayName, email, profile)
        Toast.makeText(context, "Профиль сохранён", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        // Any exception becomes a long toast showing its message or a generic fallback, and the
        // displayed fields keep what the user typed.
        Toast.makeText(context, e.message ?: "Ошибка", Toast.LENGTH_LONG).show()
    } finally {
        saving.value = false
    }
}

/** Shows the server's profile and keeps it as the cached copy for the next open. */
fun applyProfile(
    securePrefs: SecurePrefs,
    displayName: MutableState<String>,
    email: MutableState<String>,
    profile: UserProfile,
) {
    // The typed text is overwritten with whatever the server returned.
    displayName.value = profile.displayName
    email.value = profile.email
    securePrefs.setCachedDisplayName(profile.displayName)
    securePrefs.setCachedUserEmail(profile.email)
    securePrefs.setCachedHasAvatar(profile.hasAvatar)
}
