package ru.zenrovia.clouddrive.ui.screens

// Default content type for lazy list items: none.
object ItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * A null type marks every item as compatible for slot reuse.
     */
    override fun invoke(item: Any?): Nothing? = null
}
