/*
 * Maps a list index to the key of the resource at that index in items.
 */
package ru.zenrovia.clouddrive.ui.screens

import kotlin.jvm.internal.Lambda

internal class ItemsKeyLambda(
    private val key: (BrowserResource) -> Any,
    private val items: List<BrowserResource>,
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
