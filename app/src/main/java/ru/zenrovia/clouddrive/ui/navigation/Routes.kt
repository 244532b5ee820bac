/*
 * Holds route strings for destinations outside the bottom tabs. As compile-time constants, they
 * can be used wherever a route is registered or compared.
 */
package ru.zenrovia.clouddrive.ui.navigation

internal object Routes {
    const val Settings = "settings"
    const val Trash = "trash"
    const val Shared = "shared"
    const val Offline = "offline"
    const val Uploads = "uploads"
    const val Profile = "profile"
    const val ProfileStorage = "profile_storage"
    const val About = "about"
    const val Notifications = "notifications"
    const val AutoSync = "auto_sync"
    const val ShareImport = "share_import"
}
