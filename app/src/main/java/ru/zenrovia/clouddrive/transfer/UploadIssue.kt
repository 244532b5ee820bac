package ru.zenrovia.clouddrive.transfer

import org.json.JSONArray
import org.json.JSONObject

/**
 * Проблема загрузки файла в целевую папку, по которой нужно решение пользователя.
 */
data class UploadIssue(
    val id: String,
    /** Вид проблемы. */
    val kind: String,
    /** Код конфликта; может быть `null`. */
    val code: String?,
    /** Отображаемое имя файла. */
    val name: String,
    /** Целевая папка; может быть `null`. */
    val folderId: Int?,
    val uriString: String,
    val sizeBytes: Long,
    /** Текст ошибки загрузки. */
    val error: String,
    /** Существующий элемент, с которым возник конфликт; может быть `null`. */
    val existing: JSONObject?,
    /** Файлы с тем же содержимым; может быть `null`. */
    val contentTwins: JSONArray?,
    /** SHA-256 содержимого файла; может быть `null`. */
    val contentSha256: String?,
    /** Статус решения, по умолчанию `"open"`. `@Volatile`, так как меняется из разных потоков. */
    @Volatile var status: String = "open",
)
