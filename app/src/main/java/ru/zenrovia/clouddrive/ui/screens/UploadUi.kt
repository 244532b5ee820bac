package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.transfer.UploadIssuesStore

/**
 * Заметка о дедупликации по статистике загрузки (`data.dedup`): связанный без передачи файл
 * или повторно использованные блоки. null, когда сообщать нечего.
 */
fun buildDedupMessage(stats: JSONObject?): String? {
    if (stats == null) return null
    val saved = stats.optLong("saved_bytes", 0L)
    if (stats.optBoolean("linked", false)) {
        return "Файл уже был на диске — загружен без передачи (сэкономлено ${MeApiClient.formatBytes(saved)})"
    }
    val reused = stats.optInt("parts_reused", 0)
    if (reused > 0) {
        return "Повторно использовано блоков: $reused из ${stats.optInt("parts_total", 0)} (сэкономлено ${MeApiClient.formatBytes(saved)})"
    }
    return null
}

/** Понятный пользователю текст ошибки. */
fun uiMessage(e: Throwable): String = e.message?.takeIf { it.isNotBlank() } ?: "Ошибка загрузки"

/** Размер по OpenableColumns.SIZE, 0 если неизвестен. */
fun uriSizeBytes(context: Context, uri: Uri): Long = try {
    context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
        val col = c.getColumnIndex(OpenableColumns.SIZE)
        if (c.moveToFirst() && col >= 0 && !c.isNull(col)) c.getLong(col).coerceAtLeast(0L) else 0L
    } ?: 0L
} catch (e: Exception) {
    0L
}

/** Число открытых проблем загрузки для счётчика экрана. */
fun syncUploadIssueCount(count: MutableIntState) {
    count.intValue = UploadIssuesStore.openIssues().size
}

/** Статус «prefix: сообщение» и длинный тост. */
fun showError(context: Context, statusText: MutableState<String>, prefix: String, e: Throwable) {
    statusText.value = "$prefix: ${uiMessage(e)}"
    Toast.makeText(context, statusText.value, Toast.LENGTH_LONG).show()
}
