/*
 * Sends changes to an existing share link on the IO dispatcher and returns the ShareInfo that
 * patchShare gives back. Of current, only its id is read; the share's other current settings are
 * not compared with or merged into the new values.
 */
package ru.zenrovia.clouddrive.ui.screens

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.ShareInfo
import ru.zenrovia.clouddrive.security.SecurePrefs

/**
 * Each optional field is paired with a clear flag; values and flags reach patchShare unchanged.
 */
internal class PatchShareCoroutine(
    private val securePrefs: SecurePrefs,
    private val current: ShareInfo,
    private val ttlSeconds: Int?,
    private val clearTtl: Boolean,
    private val password: String?,
    private val clearPassword: Boolean,
    private val maxDownloads: Int?,
    private val clearMaxDownloads: Boolean,
    private val allowDownload: Boolean?,
) {
    /**
     * withContext keeps the blocking request off the caller's thread, and exceptions from
     * patchShare reach the caller.
     */
    suspend operator fun invoke(): ShareInfo = withContext(Dispatchers.IO) {
        MeApiClient.patchShare(
            securePrefs,
            current.id,
            ttlSeconds,
            clearTtl,
            password,
            clearPassword,
            maxDownloads,
            clearMaxDownloads,
            allowDownload,
        )
    }
}
