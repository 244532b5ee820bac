/*
 * Signals a paused operation, with a reason code defaulting to no_network.
 */
package ru.zenrovia.clouddrive.sync

class WaitingNetworkException(
    message: String,
    val code: String = "no_network",
) : Exception(message)
