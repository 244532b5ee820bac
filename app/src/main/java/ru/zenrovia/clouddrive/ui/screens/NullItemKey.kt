/*
 * Supplies a key function that ignores its item and returns null.
 */
package ru.zenrovia.clouddrive.ui.screens

val nullItemKey: (Any?) -> Any? = { null }

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

