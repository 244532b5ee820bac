/*
 * Fixed catalogue of eight services, each with display text, a drawable resource, an optional link
 * and an availability flag. Only Mail and Disk have available set to true, and entry order is
 * declaration order for values().
 */
package ru.zenrovia.clouddrive.ui.services

import ru.zenrovia.clouddrive.R

/**
 * available and url vary independently: several unavailable entries still carry a url, while Disk
 * and Scanner have none, so callers must check both.
 */
enum class CloudService(
    val title: String,
    val subtitle: String,
    val iconRes: Int,
    val url: String?,
    val available: Boolean
) {
    /**
     * Mail is the only entry that has a url and is also available.
     */
    Mail(
        title = "Почта",
        subtitle = "Корпоративная почта",
        iconRes = R.drawable.ic_service_mail,
        url = "https://mail.orbit-office.example",
        available = true
    ),
    Calendar(
        title = "Календарь",
        subtitle = "Скоро",
        iconRes = R.drawable.ic_service_calendar,
        url = "https://calendar.orbit-office.example",
        available = false
    ),
    Docs(
        title = "Документы",
        subtitle = "Скоро",
        iconRes = R.drawable.ic_service_docs,
        url = "https://docs.orbit-office.example",
        available = false
    ),
    Messenger(
        title = "Мессенджер",
        subtitle = "Скоро",
        iconRes = R.drawable.ic_service_messenger,
        url = "https://msg.orbit-office.example",
        available = false
    ),
    /**
     * Available but with a null url, so nothing can be opened by link for this entry.
     */
    Disk(
        title = "Диск",
        subtitle = "Этот продукт",
        iconRes = R.drawable.ic_service_disk,
        url = null,
        available = true
    ),
    Notes(
        title = "Заметки",
        subtitle = "Скоро",
        iconRes = R.drawable.ic_service_notes,
        url = "https://notes.orbit-office.example",
        available = false
    ),
    /**
     * Uses the messenger drawable as Messenger does, so iconRes does not identify an entry.
     */
    Notify(
        title = "Notify",
        subtitle = "Уведомления Orbit Office",
        iconRes = R.drawable.ic_service_messenger,
        url = "https://notify.orbit-office.example",
        available = false
    ),
    /**
     * The only entry that is both unavailable and without a url.
     */
    Scanner(
        title = "Сканер",
        subtitle = "OCR / PDF / QR — скоро",
        iconRes = R.drawable.ic_service_scanner,
        url = null,
        available = false
    )
}
