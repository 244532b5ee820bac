package ru.zenrovia.clouddrive.ui.screens

// Default content type for the trash list: every item gets null.
object TrashItemsNoKey : (Any?) -> Any? {
  /**
   * Every item gets the same null, so no row type is distinguished.
   */
  override fun invoke(item: Any?): Any? = null
}
