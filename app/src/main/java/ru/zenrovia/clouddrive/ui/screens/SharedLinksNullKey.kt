package ru.zenrovia.clouddrive.ui.screens

// Default key selector for lazy list items: no explicit key.
@Suppress("UnusedParameter")
object SharedLinksNullKey : (Any?) -> Nothing? {
    /**
     * Returning null makes the lazy list fall back to position-based keys, so item state follows
     * the index, not the item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
