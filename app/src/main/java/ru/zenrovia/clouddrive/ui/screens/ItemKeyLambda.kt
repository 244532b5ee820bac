package ru.zenrovia.clouddrive.ui.screens

private class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Turns a list position into its item's key. The index must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
