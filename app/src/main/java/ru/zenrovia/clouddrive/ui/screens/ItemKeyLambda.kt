package ru.zenrovia.clouddrive.ui.screens

internal class ItemKeyLambda(
    private val key: (BrowserResource) -> Any,
    private val items: List<BrowserResource>,
) : (Int) -> Any {
    /**
     * p1 must be a valid index into items, and the key comes from the caller.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
