/*
 * Maps a list index to the key computed for items[index].
 */
package ru.zenrovia.clouddrive.ui.screens

private class FavoriteItemKey(
    private val key: (FavoriteResource) -> Any,
    private val items: List<FavoriteResource>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
