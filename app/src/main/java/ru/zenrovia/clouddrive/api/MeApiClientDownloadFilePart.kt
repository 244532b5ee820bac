/*
 * Pairs an index with Long start and end positions, compared by value.
 */
package ru.zenrovia.clouddrive.api

data class Part(
        val index: Int, val start: Long, val end: Long) {
}
