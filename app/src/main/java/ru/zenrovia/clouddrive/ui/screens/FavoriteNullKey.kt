/*
 * Returns null as the key for any item passed in.
 */
package ru.zenrovia.clouddrive.ui.screens

private object FavoriteNullKey : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
