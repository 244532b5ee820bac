/*
 * Creates three notification channels and posts server events through showInbox and a single
 * upload-progress notification driven by showTransferProgress, later closed by showTransferDone or
 * cancelTransfer. Each show method first ensures the channels exist, then builds a PendingIntent
 * that reopens MainActivity and posts through NotificationManager. All transfer calls share one
 * notification ID, so progress, result and cancel act on the same entry.
 */
package ru.zenrovia.clouddrive.sync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import androidx.core.app.NotificationCompat
import ru.zenrovia.clouddrive.MainActivity
import ru.zenrovia.clouddrive.R

/** Уведомления Диска: входящие + прогресс выгрузки файлов. */
object SyncNotifier {
    /**
     * Inbox notification IDs are this base plus the event id modulo 1000.
     */
    private const val INBOX_NOTIFY_BASE = 3300
    /**
     * Shared by every transfer call, so each post replaces the previous transfer notification.
     */
    private const val TRANSFER_NOTIFY_ID = 3401
    /**
     * Changing a channel ID creates a new channel; the old one stays in system settings until
     * deleted.
     */
    const val CHANNEL_INBOX = "clouddrive_inbox"
    const val CHANNEL_TRANSFER = "clouddrive_transfer"
    const val CHANNEL_SYNC = "clouddrive_sync"

    /**
     * Called before every post; re-creating an existing channel updates only its name and
     * description, never an importance the user changed.
     */
    fun ensureChannels(context: Context) {
        // Returns silently if the service is unavailable.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_SYNC,
                "Синхронизация",
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = "Фоновая синхронизация и очередь" },
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_INBOX,
                "Уведомления Диска",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { description = "События с сервера (ссылки, система)" },
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_TRANSFER,
                "Выгрузка файлов",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Прогресс загрузки файлов на Диск"
                // Progress notifications show no launcher badge.
                setShowBadge(false)
            },
        )
    }

    fun showInbox(context: Context, id: Long, title: String, body: String) {
        ensureChannels(context)
        val open = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK lets the intent start from outside an activity; CLEAR_TOP clears activities
            // above an existing MainActivity instead of stacking another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The request code is the event id truncated to Int; with FLAG_UPDATE_CURRENT an equal
        // request code reuses and updates the existing PendingIntent.
        val pending = PendingIntent.getActivity(
            context,
            id.toInt(),
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_INBOX)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Event ids that agree modulo 1000 share a slot, so the later one replaces the earlier:
        // ids 12345 and 345 both post as 3645. A negative id lands below the base, e.g. -5 gives
        // 3295.
        nm.notify(INBOX_NOTIFY_BASE + (id % 1000).toInt(), notification)
    }

    /** Показать/обновить прогресс выгрузки файла на Диск. [progress] 0–100 или null = неопределённый. */
    fun showTransferProgress(
        context: Context,
        title: String,
        stage: String,
        progress: Int?,
        indeterminate: Boolean = false,
    ) {
        ensureChannels(context)
        val open = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pending = PendingIntent.getActivity(
            context,
            TRANSFER_NOTIFY_ID,
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // setOnlyAlertOnce keeps repeated progress updates from alerting again; setOngoing keeps
        // the user from swiping it away until showTransferDone clears the flag.
        val builder = NotificationCompat.Builder(context, CHANNEL_TRANSFER)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(stage)
            .setContentIntent(pending)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
        // A determinate bar needs a non-null, non-negative progress and indeterminate false,
        // clamped to 100: 150 shows full, while -1 or null shows an indeterminate bar.
        if (!indeterminate && progress != null && progress >= 0) {
            builder.setProgress(100, progress.coerceIn(0, 100), false)
        } else {
            builder.setProgress(0, 0, true)
        }
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.notify(TRANSFER_NOTIFY_ID, builder.build())
    }

    /** Показать результат и снять ongoing. */
    fun showTransferDone(context: Context, title: String, ok: Boolean, message: String) {
        ensureChannels(context)
        val open = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pending = PendingIntent.getActivity(
            context,
            TRANSFER_NOTIFY_ID,
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_TRANSFER)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setOngoing(false)
            .setProgress(0, 0, false)
            .build()
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.notify(TRANSFER_NOTIFY_ID, notification)
        // A successful result disappears after 1.2 s; a failure stays until tapped or
        // cancelTransfer runs. The delayed cancel targets the shared ID, so a new transfer
        // notification posted within that window is removed too.
        if (ok) {
            Handler(context.mainLooper).postDelayed({ nm.cancel(TRANSFER_NOTIFY_ID) }, 1_200)
        }
    }

    /**
     * Removes whatever transfer notification is showing, progress or result.
     */
    fun cancelTransfer(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.cancel(TRANSFER_NOTIFY_ID)
    }
}
