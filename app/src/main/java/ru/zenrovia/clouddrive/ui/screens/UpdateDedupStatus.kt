/*
 * Builds the dedup status line with a one-based counter, e.g. done 2, total 5 gives "3/5 · msg".
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal fun updateDedupStatus(stats: JSONObject, done: kotlin.jvm.internal.Ref.IntRef, total: Int, dedupText: MutableState<String>) {
            val msg = buildDedupMessage(stats).orEmpty()
            // A blank message clears the text.
            dedupText.value = if (msg.isNotBlank()) "${done.element + 1}/$total · $msg" else ""
}
