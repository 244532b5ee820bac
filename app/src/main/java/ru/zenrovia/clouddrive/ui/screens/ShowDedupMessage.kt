/*
 * Stores the dedup message in Compose state, or an empty string when none is built.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun showDedupMessage(stats: JSONObject, dedupText: MutableState<String>) {
    dedupText.value = buildDedupMessage(stats).orEmpty()
}
