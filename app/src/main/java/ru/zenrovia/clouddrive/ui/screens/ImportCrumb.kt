/*
 * Pairs a nullable id with a display name; equality compares both fields.
 */
package ru.zenrovia.clouddrive.ui.screens

internal data class ImportCrumb(val id: Int?, val name: String)
