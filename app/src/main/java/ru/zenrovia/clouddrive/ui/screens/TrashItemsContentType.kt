/*
 * Turns a per-item content-type function into an index-based one by looking the index up in items.
 */
package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.TrashItem

class TrashItemsContentType(
  private val contentType: (item: TrashItem) -> Any?,
  private val items: List<TrashItem>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
