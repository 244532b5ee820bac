/*
 * Shows and edits the signed-in user's profile: name, email, avatar and storage usage. On first
 * composition it reloads the profile, the storage tree and the avatar bytes off the main thread,
 * then writes the results into Compose state and the secure cache. Each section card receives the
 * same MutableState objects, so a change made in one section shows in the others. Picking an image
 * starts a launcher whose result is handed to pickAvatar together with that shared state.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.zenrovia.clouddrive.api.UserProfile
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.components.ScreenScaffold
import ru.zenrovia.clouddrive.ui.components.SecondaryAction
import ru.zenrovia.clouddrive.ui.components.SectionCard

@Composable
fun ProfileScreen(
    securePrefs: SecurePrefs,
    onBack: (() -> Unit)? = null,
    onOpenStorage: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Name and email start from the cached values, so they appear before the network reload
    // finishes; applyProfile keeps that cache current.
    val displayName = remember { mutableStateOf(securePrefs.getCachedDisplayName().orEmpty()) }
    val email = remember { mutableStateOf(securePrefs.getCachedUserEmail().orEmpty()) }
    val avatarBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // Quotas stay at zero until a reload succeeds, and remain zero when the user is not enrolled
    // or loading fails.
    val usedQuota = remember { mutableStateOf(0L) }
    val totalQuota = remember { mutableStateOf(0L) }
    val loading = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }

    // Writes to both the screen state and the cache, so the next opening starts from the latest
    // values; hasAvatar is cached but not kept in screen state.
    fun applyProfile(profile: UserProfile) {
        displayName.value = profile.displayName
        email.value = profile.email
        securePrefs.setCachedDisplayName(profile.displayName)
        securePrefs.setCachedUserEmail(profile.email)
        securePrefs.setCachedHasAvatar(profile.hasAvatar)
    }

    // Runs in the screen's coroutine scope, not in the caller's.
    fun reload() {
        // When not enrolled, nothing is requested and the loading flag is never raised, so the
        // cached values stay on screen.
        if (!securePrefs.isEnrolled) return
        loading.value = true
        scope.launch {
            try {
                val profile = withContext(Dispatchers.IO) { reloadProfile(securePrefs) }
                applyProfile(profile)
                // This runs only after the profile has loaded, so if the profile request throws,
                // the quotas and the avatar keep their old values.
                val tree = withContext(Dispatchers.IO) { loadTree(securePrefs, null) }
                usedQuota.value = tree.usedBytes
                totalQuota.value = tree.quotaBytes
                if (!profile.hasAvatar) {
                    avatarBitmap.value = null
                } else {
                    val bytes = withContext(Dispatchers.IO) { reloadAvatarBytes(securePrefs) }
                    // decodeByteArray returns null for bytes it cannot decode, so a broken image
                    // also leaves no avatar.
                    avatarBitmap.value = if (bytes != null) BitmapFactory.decodeByteArray(bytes, 0, bytes.size) else null
                }
                status.value = ""
            } catch (e: Exception) {
                // Shows the exception's own message, with a fixed fallback when the message is
                // null.
                status.value = e.message ?: "Не удалось загрузить профиль"
            } finally {
                // Clearing this in finally resets the loading flag after a failure as well as
                // after success.
                loading.value = false
            }
        }
    }

    // With Unit as the key, the reload runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { reload() }

    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Raised before the coroutine starts, so the UI shows the busy state right away.
        saving.value = true
        // Upload, the shown avatar and the message (or the refusal) come from pickAvatar.
        scope.launch { pickAvatar(context, uri, securePrefs, displayName, email, avatarBitmap, saving) }
    }

    ScreenScaffold(
        title = "Профиль",
        subtitle = "Имя, аватар, место на Диске и очередь операций",
    ) {
        if (onBack != null) {
            SecondaryAction(label = "Назад", onClick = onBack)
        }

        SectionCard {
            ProfileSectionContent(
                email = email,
                displayName = displayName,
                avatarBitmap = avatarBitmap,
                pickAvatar = pickAvatar,
                saving = saving,
                loading = loading,
            )
        }

        SectionCard {
            ProfileIdentitySection(
                scope = scope,
                securePrefs = securePrefs,
                context = context,
                displayName = displayName,
                saving = saving,
                email = email,
                status = status,
                loading = loading,
            )
        }

        SectionCard {
            ProfileStorageSection(
                onOpenStorage = onOpenStorage,
                usedBytes = usedQuota,
                quotaBytes = totalQuota,
            )
        }

        OfflineQueueSection(securePrefs)
    }
}
