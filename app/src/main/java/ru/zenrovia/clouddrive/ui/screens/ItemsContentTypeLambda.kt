/*
 * Maps a list index to the content type of the resource at that index; a null type is returned as
 * is.
 */
package ru.zenrovia.clouddrive.ui.screens

import kotlin.jvm.internal.Lambda

internal class ItemsContentTypeLambda(
    private val contentType: (BrowserResource) -> Any?,
    private val items: List<BrowserResource>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
