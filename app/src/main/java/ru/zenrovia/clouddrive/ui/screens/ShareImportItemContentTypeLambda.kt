/*
 * Maps an index to the content type of the list item at that index.
 */
package ru.zenrovia.clouddrive.ui.screens

private class ShareImportItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
