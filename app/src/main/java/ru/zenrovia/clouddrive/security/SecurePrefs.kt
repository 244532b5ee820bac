package ru.zenrovia.clouddrive.security

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Настройки и учётные данные устройства. Все экземпляры читают и пишут один и тот же
 * файл SharedPreferences (приватный для приложения), поэтому экземпляр из приложения
 * и свежие экземпляры из воркера и планировщика видят одни и те же значения.
 */
class SecurePrefs private constructor(private val sp: SharedPreferences) {

    /** Постоянный идентификатор установки; создаётся при первом чтении. */
    val installId: String
        get() = sp.getString(KEY_INSTALL_ID, null) ?: UUID.randomUUID().toString().also {
            sp.edit().putString(KEY_INSTALL_ID, it).apply()
        }

    /** Адрес сервера (origin); пустая строка — не задан. */
    var serverUrl: String
        get() = sp.getString(KEY_SERVER_URL, null).orEmpty()
        set(value) = sp.edit().putString(KEY_SERVER_URL, value).apply()

    var deviceToken: String? by string(KEY_DEVICE_TOKEN)
    var deviceSecret: String? by string(KEY_DEVICE_SECRET)

    /** Привязано, когда есть адрес сервера, токен и секрет устройства. */
    val isEnrolled: Boolean
        get() = serverUrl.isNotBlank() && !deviceToken.isNullOrBlank() && !deviceSecret.isNullOrBlank()

    /** Сбрасывает привязку: после этого [isEnrolled] = false. */
    fun clearDeviceCredentials() {
        sp.edit().remove(KEY_DEVICE_TOKEN).remove(KEY_DEVICE_SECRET).apply()
    }

    var themeMode: String? by string("theme_mode")
    var backgroundSyncEnabled: Boolean by boolean("background_sync_enabled", true)
    var autoSyncWifiOnly: Boolean by boolean("auto_sync_wifi_only", false)
    var cameraAutoSyncEnabled: Boolean by boolean("camera_auto_sync_enabled", false)
    var autoSyncCursorJson: String? by string("auto_sync_cursor_json")
    var syncFoldersJson: String? by string("sync_folders_json")
    var offlineQueueJson: String? by string("offline_queue_json")
    var lastBackgroundSyncAt: String? by string("last_background_sync_at")
    var lastBackgroundSyncStatus: String? by string("last_background_sync_status")
    var lastNotifySinceId: Long
        get() = sp.getLong("last_notify_since_id", 0L)
        set(value) = sp.edit().putLong("last_notify_since_id", value).apply()
    var autoUpdateEnabled: Boolean by boolean("auto_update_enabled", true)
    var lastUpdateCheck: String? by string("last_update_check")

    fun getCachedDisplayName(): String? = sp.getString("cached_display_name", null)
    fun getCachedUserEmail(): String? = sp.getString("cached_user_email", null)
    fun setCachedDisplayName(value: String) = sp.edit().putString("cached_display_name", value).apply()
    fun setCachedUserEmail(value: String) = sp.edit().putString("cached_user_email", value).apply()
    fun setCachedHasAvatar(value: Boolean) = sp.edit().putBoolean("cached_has_avatar", value).apply()

    private fun string(key: String) = object : kotlin.properties.ReadWriteProperty<Any?, String?> {
        override fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>): String? =
            sp.getString(key, null)
        override fun setValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>, value: String?) =
            sp.edit().putString(key, value).apply()
    }

    private fun boolean(key: String, default: Boolean) = object : kotlin.properties.ReadWriteProperty<Any?, Boolean> {
        override fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>): Boolean =
            sp.getBoolean(key, default)
        override fun setValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>, value: Boolean) =
            sp.edit().putBoolean(key, value).apply()
    }

    companion object {
        private const val FILE = "clouddrive_secure_prefs"
        private const val KEY_INSTALL_ID = "install_id"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_DEVICE_TOKEN = "device_token"
        private const val KEY_DEVICE_SECRET = "device_secret"

        fun create(context: Context): SecurePrefs =
            SecurePrefs(context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE))
    }
}
