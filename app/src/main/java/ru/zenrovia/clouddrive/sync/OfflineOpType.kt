package ru.zenrovia.clouddrive.sync

/** Вид операции офлайн-очереди; хранится по имени. */
enum class OfflineOpType {
    UPLOAD,
    DOWNLOAD,
    REFRESH_TREE,
    AUTO_SCAN,
    NOTIFY_POLL,
}
