/*
 * Holds favorites as two FavoriteItem lists, one for folders and one for files.
 */
package ru.zenrovia.clouddrive.api

data class FavoritesResult(
    val folders: List<FavoriteItem>, val files: List<FavoriteItem>)
