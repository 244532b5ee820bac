/*
 * Changes the user's avatar from a picked image: reading and uploading run on the IO dispatcher in
 * turn, while state updates, bitmap decoding and toasts stay on the caller's context.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.zenrovia.clouddrive.security.SecurePrefs

// Reads the picked image, uploads it and refreshes the profile state; always clears the saving flag.
suspend fun pickAvatar(
    context: Context,
    uri: Uri,
    securePrefs: SecurePrefs,
    displayName: MutableState<String>,
    email: MutableState<String>,
    avatarBitmap: MutableState<Bitmap?>,
    saving: MutableState<Boolean>,
) {
    try {
        val (bytes, mime) = withContext(Dispatchers.IO) { readAvatarBytes(context, uri) }
        val profile = withContext(Dispatchers.IO) { uploadAvatarProfile(securePrefs, bytes, mime) }
        applyProfile(securePrefs, displayName, email, profile)
        // Decodes the bytes already read rather than downloading them again; the bitmap is null if
        // they cannot be decoded as an image.
        avatarBitmap.value = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        Toast.makeText(context, "Аватар обновлён", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        // Shows the exception's message, or a fallback text when it has none.
        Toast.makeText(context, e.message ?: "Ошибка аватара", Toast.LENGTH_LONG).show()
    } finally {
        saving.value = false
    }
}
