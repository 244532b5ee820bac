/*
 * Maps an index to key(items[index]), so the key follows the item rather than its position.
 */
package ru.zenrovia.clouddrive.ui.screens

import ru.zenrovia.clouddrive.api.TrashItem

class TrashItemsKey(
  private val key: (item: TrashItem) -> Any,
  private val items: List<TrashItem>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
