package ru.zenrovia.clouddrive.ui.screens

/**
 * Key function that ignores its item and always returns null.
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
