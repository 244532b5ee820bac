/*
 * Checks FixedChunker.planStream, which reads a stream of a declared length and cuts it into
 * fixed-size chunks. It produces a SHA-256 hex digest for each chunk and one for the whole file,
 * and reports progress and calls a guard callback as it goes.
 */
package ru.zenrovia.clouddrive.transfer

import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class FixedChunkerTest {
    private val data = ByteArray(10) { it.toByte() }

    @Test
    fun cutsFixedPartsAndHashesEachAndWhole() {
        val progress = mutableListOf<Int>()
        var guards = 0
        // 10 bytes at chunk size 4 give sizes 4, 4, 2 at offsets 0, 4, 8, and each chunk's hash is
        // checked against sha256Hex of the same slice.
        val (chunks, fileSha) = FixedChunker.planStream(
            ByteArrayInputStream(data), data.size.toLong(), 4, { progress += it }, { guards++ },
        )
        assertEquals(listOf(4, 4, 2), chunks.map { it.sizeBytes })
        assertEquals(listOf(0L, 4L, 8L), chunks.map { it.offset })
        chunks.forEach { c ->
            val part = data.copyOfRange(c.offset.toInt(), c.offset.toInt() + c.sizeBytes)
            assertEquals(FixedChunker.sha256Hex(part), c.sha256)
        }
        assertEquals("1f825aa2f0020ef7cf91dfa30da4668d791c5d4824fc8e41354b89ec05795ab3", fileSha)
        // Progress values stay within 1..15 and end at 15, even though the input is 10 bytes long.
        assertTrue(progress.all { it in 1..15 })
        assertEquals(15, progress.last())
        assertTrue(guards >= 1)
    }

    @Test
    fun emptyFileHasNoChunksAndShortStreamFails() {
        val (chunks, sha) = FixedChunker.planStream(ByteArrayInputStream(ByteArray(0)), 0, 4)
        assertTrue(chunks.isEmpty())
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", sha)
        // A declared length of 12 with only 10 bytes in the stream throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) {
            FixedChunker.planStream(ByteArrayInputStream(data), 12, 4)
        }
    }
}
