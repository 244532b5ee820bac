/*
 * Reads a picked image URI fully into memory and returns its bytes with the MIME type, using
 * image/jpeg when the resolver reports none.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.net.Uri

internal suspend fun readAvatarBytes(context: Context, uri: Uri): Pair<ByteArray, String> {
    val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
    val raw = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: error("Не удалось прочитать изображение")
    // The limit is 2,097,152 bytes: exactly that size passes, one byte more throws.
    if (raw.size > 2 * 1024 * 1024) error("Аватар слишком большой (макс. 2 МБ)")
    return raw to mime
}
