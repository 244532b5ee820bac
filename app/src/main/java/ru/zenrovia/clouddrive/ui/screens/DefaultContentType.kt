package ru.zenrovia.clouddrive.ui.screens

// Content type used when none is given: every item maps to null.
internal object DefaultContentType : (Any?) -> Void? {

    /**
     * Ignores the item; the same null type is returned for every entry.
     */
    override fun invoke(item: Any?): Void? = null

}
