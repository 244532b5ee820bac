package ru.zenrovia.clouddrive.ui.screens

internal class ItemContentTypeLambda(
    private val contentType: (BrowserResource) -> Any?,
    private val items: List<BrowserResource>,
) : (Int) -> Any? {
    /**
     * p1 must be a valid index into items, and the type comes from contentType.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
