/*
 * One path step: a nullable id with a display name, compared on both.
 */
package ru.zenrovia.clouddrive.ui.screens

internal data class Crumb(val id: Int?, val name: String)
