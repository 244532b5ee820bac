/*
 * Carries one browsed item's metadata as an immutable value; omitted optional fields default to
 * null, zero or false.
 */
package ru.zenrovia.clouddrive.ui.screens

internal data class BrowserResource(
    val id: Int,
    val resourceType: String,
    val name: String,
    val mimeType: String? = null,
    val sizeBytes: Long = 0,
    val hasShares: Boolean = false,
    val isFavorite: Boolean = false,
    val createdAt: String? = null,
    val updatedAt: String? = null,
) {
    /**
     * Exact, case-sensitive match, so any other resourceType value counts as a non-folder.
     */
    val isFolder: Boolean get() = resourceType == "folder"
}
