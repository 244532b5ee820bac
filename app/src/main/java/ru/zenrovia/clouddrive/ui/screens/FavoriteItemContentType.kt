/*
 * Turns a per-resource content-type function into an index-based one by reading items[index].
 */
package ru.zenrovia.clouddrive.ui.screens

private class FavoriteItemContentType(
    private val contentType: (FavoriteResource) -> Any?,
    private val items: List<FavoriteResource>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
