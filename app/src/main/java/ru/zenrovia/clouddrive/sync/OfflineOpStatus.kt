package ru.zenrovia.clouddrive.sync

/** Состояние операции офлайн-очереди; хранится по имени. */
enum class OfflineOpStatus {
    PENDING,
    WAITING_NETWORK,
    DONE,
    FAILED,
}
