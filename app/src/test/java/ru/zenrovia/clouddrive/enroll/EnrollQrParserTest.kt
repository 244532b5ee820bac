/*
 * Checks how EnrollQrParser.parse turns scanned QR text into a ParsedEnroll. A deep link yields
 * its URL-decoded key, and a bare key is trimmed of surrounding whitespace. An invite URL yields
 * an empty key plus that URL, and any other text yields null.
 */
package ru.zenrovia.clouddrive.enroll

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EnrollQrParserTest {
    @Test
    fun deepLinkGivesDecodedCompactKey() {
        // The key parameter is percent-encoded; %40, %3A and %2F must decode back to @, : and / in
        // the expected key.
        val p = EnrollQrParser.parse("clouddrive://enroll?key=ek_4f2a9c%40http%3A%2F%2F127.0.0.1%3A41234")
        assertEquals(ParsedEnroll("ek_4f2a9c@http://127.0.0.1:41234", null), p)
        assertEquals("ek_1@https://d.example", EnrollQrParser.parse(" ek_1@https://d.example\n")?.enrollmentKey)
    }

    @Test
    fun inviteOnlyQrGivesEmptyKeyAndUrl() {
        assertEquals(ParsedEnroll("", "https://d.example/invite/abc"), EnrollQrParser.parse("https://d.example/invite/abc"))
    }

    @Test
    fun garbageGivesNull() {
        assertNull(EnrollQrParser.parse(""))
        assertNull(EnrollQrParser.parse("hello world"))
        assertNull(EnrollQrParser.parse("clouddrive://enroll"))
        assertNull(EnrollQrParser.parse("clouddrive://other?key=ek_1@http://x"))
        assertNull(EnrollQrParser.parse("mailto:a@b.example"))
    }
}
