/*
 * Pairs a folder's uri string with its display name, using value equality.
 */
package ru.zenrovia.clouddrive.ui.screens

data class SyncFolderEntry(val uri: String, val name: String)
