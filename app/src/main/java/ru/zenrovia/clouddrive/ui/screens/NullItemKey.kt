package ru.zenrovia.clouddrive.ui.screens

/**
 * Ignores its argument and always returns null for every item.
 */
val nullItemKey: (Any?) -> Any? = { null }
