package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.AclGrant

// contentType lambda of LazyListScope.items(): the content type of the grant at the given index.
internal class FavoritesItemsContentType(
    private val contentType: (AclGrant) -> Any?,
    private val items: List<AclGrant>,
) : (Int) -> Any? {
    /**
     * The index comes from the lazy list, so it must be within this same items list.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
