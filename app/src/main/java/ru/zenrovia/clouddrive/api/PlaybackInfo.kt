/*
 * Holds a playback mode and status, with nullable duration, three optional URLs and error text.
 */
package ru.zenrovia.clouddrive.api

data class PlaybackInfo(
    val mode: String,
    val status: String,
    val durationSec: Double?,
    val headLimitSec: Int,
    val playlistUrl: String?,
    val derivativeUrl: String?,
    val inlineUrl: String?,
    val error: String?
)
