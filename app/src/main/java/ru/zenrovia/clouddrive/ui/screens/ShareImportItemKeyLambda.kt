/*
 * Maps an index to the key computed for the list item at that index.
 */
package ru.zenrovia.clouddrive.ui.screens

private class ShareImportItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
