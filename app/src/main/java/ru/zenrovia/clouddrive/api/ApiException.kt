package ru.zenrovia.clouddrive.api

import org.json.JSONArray
import org.json.JSONObject

/**
 * Исключение API. Помимо сообщения несёт HTTP-статус, код ошибки и дополнительные данные из ответа.
 */
class ApiException(
    message: String,
    val status: Int = 0,
    val code: String? = null,
    val existing: JSONObject? = null,
    val contentTwins: JSONArray? = null,
    val contentSha256: String? = null,
) : RuntimeException(message)
