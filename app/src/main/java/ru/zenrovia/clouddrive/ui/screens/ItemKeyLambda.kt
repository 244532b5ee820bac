package ru.zenrovia.clouddrive.ui.screens

internal class ItemKeyLambda(
    private val key: (BrowserResource) -> Any,
    private val items: List<BrowserResource>,
) : (Int) -> Any {
    /**
     * index must be a valid position in items, and the key comes from the caller.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
