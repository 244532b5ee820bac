/*
 * Checks RequestSigner.sign against fixed inputs, including a lowercase method. The returned
 * headers carry the body's SHA-256, a signature, the timestamp in seconds, the device token and
 * the install id. Both digests must match the expected hex exactly.
 */
package ru.zenrovia.clouddrive.transport

import org.junit.Assert.assertEquals
import org.junit.Test

class RequestSignerTest {
    @Test
    fun signsMethodPathTimestampAndBodyHash() {
        val h = RequestSigner.sign(
            "post", "/api/v1/me/folders", "{\"name\":\"a.txt\"}".toByteArray(),
            token = "tok", secret = "s3cret", installId = "inst", timestamp = 1_700_000_000L,
        )
        assertEquals("7e1ab7d83ddf480fbfc5b6c9449d36ac66cf635904a1cad3dd56e3993b346942", h["X-Content-SHA256"])
        assertEquals("5c3768bfa6f38658bb889e3cec6a6615d71032b70a65996054f878dc0a476348", h["X-Signature"])
        assertEquals("1700000000", h["X-Timestamp"])
        assertEquals("tok", h["X-Device-Token"])
        assertEquals("inst", h["X-Install-Id"])
    }
}
