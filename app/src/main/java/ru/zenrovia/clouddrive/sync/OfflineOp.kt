package ru.zenrovia.clouddrive.sync

/**
 * Операция офлайн-очереди. Хранится в [OfflineQueue] как JSON; [payloadJson] — параметры
 * операции (uri, parent_id, file_id, name…), [nextRunAt] — ISO-время, раньше которого
 * операция не запускается.
 */
data class OfflineOp(
    val id: String,
    val type: OfflineOpType,
    val label: String,
    val status: OfflineOpStatus,
    val detail: String,
    val createdAt: String,
    val priority: Int,
    val payloadJson: String,
    val attempts: Int,
    val nextRunAt: String?,
)
