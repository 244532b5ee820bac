/*
 * Builds a flat string map describing the device for a caller-supplied install id. Identifying
 * values are SHA-256 hashed and truncated; platform, OS version, ABI and client version stay
 * readable.
 */
package ru.zenrovia.clouddrive.device

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

/**
 * Профиль устройства: платформа, версия ОС, архитектура, хеши идентификаторов,
 * версия клиента и install_id.
 */
object DeviceFingerprint {
    fun collect(context: Context, installId: String): Map<String, String> {
        // A null ANDROID_ID falls back to "unknown", so the hardware hash is still computed.
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID,
        ) ?: "unknown"
        val model = Build.MODEL ?: "model"
        val manufacturer = Build.MANUFACTURER ?: ""
        // Gives e.g. "id|maker|model"; an empty manufacturer leaves an empty middle field.
        val hardwareRaw = listOf(androidId, manufacturer, model).joinToString("|")
        val osVersion = Build.VERSION.RELEASE ?: ""
        // An empty SUPPORTED_ABIS array yields an empty string.
        val arch = Build.SUPPORTED_ABIS.firstOrNull() ?: ""
        return mapOf(
            "platform" to "android",
            "os_version" to osVersion,
            "arch" to arch,
            "hostname_hash" to sha256Short(model),
            "hardware_hash" to sha256Short(hardwareRaw),
            "client_version" to "0.5.0-alpha.19",
            "install_id" to installId,
        )
    }

    private fun sha256Short(input: String): String {
        // toByteArray() encodes as UTF-8, and each of the 32 digest bytes becomes two lowercase
        // hex characters.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray())
        // Первые 32 hex-символа SHA-256 — исходное значение не раскрывается.
        return digest.joinToString("") { "%02x".format(it) }.take(32)
    }
}
