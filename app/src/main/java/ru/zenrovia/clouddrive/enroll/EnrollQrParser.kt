package ru.zenrovia.clouddrive.enroll

import android.net.Uri

/**
 * Содержимое QR или deep link привязки. [enrollmentKey] — компактный ключ `<ключ>@<origin>`
 * (пустой, если QR несёт только приглашение), [inviteUrl] — ссылка-приглашение для браузера.
 */
data class ParsedEnroll(val enrollmentKey: String, val inviteUrl: String?)

/**
 * Разбирает `clouddrive://enroll?key=<компактный ключ>`, QR только со ссылкой-приглашением
 * (http/https) и голый компактный ключ. Всё остальное — null.
 */
object EnrollQrParser {
    private val compactKey = Regex("^[A-Za-z0-9_\\-]+@https?://\\S+$")

    fun parse(raw: String): ParsedEnroll? {
        val text = raw.trim()
        if (text.isEmpty()) return null
        if (compactKey.matches(text)) return ParsedEnroll(text, null)
        val uri = Uri.parse(text)
        return when (uri.scheme?.lowercase()) {
            "clouddrive" -> {
                if (!uri.host.equals("enroll", ignoreCase = true)) return null
                val key = uri.getQueryParameter("key")?.trim().orEmpty()
                if (key.isEmpty()) null else ParsedEnroll(key, null)
            }
            "http", "https" -> if (uri.host.isNullOrBlank()) null else ParsedEnroll("", text)
            else -> null
        }
    }
}
