package ru.zenrovia.clouddrive.ui.screens

internal class ItemContentTypeLambda(
    private val contentType: (BrowserResource) -> Any?,
    private val items: List<BrowserResource>,
) : (Int) -> Any? {
    /**
     * index must be a valid position in items, and the type comes from contentType.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
