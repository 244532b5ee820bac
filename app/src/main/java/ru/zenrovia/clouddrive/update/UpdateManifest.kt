package ru.zenrovia.clouddrive.update

/**
 * Ответ сервера о последней версии клиента. [updateAvailable] — версия сервера новее
 * установленной (по version_code); [artifactUrl] — путь APK для подписанного GET,
 * [sha256] — его контрольная сумма.
 */
data class UpdateManifest(
    val latest: String,
    val updateAvailable: Boolean,
    val artifactUrl: String?,
    val sha256: String?,
    val sizeBytes: Long,
    val updatedAt: String?,
    val changelog: String?,
)
