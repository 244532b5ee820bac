/*
 * Exercises share links, file versions and access grants through MeApiClient against the server
 * run by StandInRule. A share is made on a file put into host.store, then changed, mailed and
 * revoked. host.store.outbox holds the mail the server sends, and listShareEvents records each
 * step. Versions come from putFile with the replace policy, and grants are made on a
 * client-created folder.
 */
package ru.zenrovia.clouddrive.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.zenrovia.clouddrive.StandInRule

/** Share links, versions and access grants, through MeApiClient against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SharingApiTest {
    @get:Rule val host = StandInRule()
    private val p get() = host.prefs

    @Test fun shareLinksCreateListChangeEmailEventsRevoke() {
        val file = host.store.putFile("отчёт.pdf", null, "pdf".toByteArray(), "application/pdf")
        // A TTL of 3600 seconds gives an expiresAt, and a password sets hasPassword. The download
        // limit starts at 5.
        val share = MeApiClient.createShare(p, "file", file.id, ttlSeconds = 3600, password = "пароль", maxDownloads = 5)
        assertTrue(share.hasPassword)
        assertNotNull(share.expiresAt)
        // The link is the server origin followed by /s/ and the token.
        assertEquals("${host.server.url}/s/${share.token}", share.url)
        assertEquals(listOf(share.id), MeApiClient.listShares(p, "file", file.id).map { it.id })
        assertEquals(listOf(share.id), MeApiClient.listMyShares(p).map { it.id })
        // The tree listing flags a file that has an active share with hasShares.
        assertTrue(MeApiClient.fetchTree(p).files.single().hasShares)

        // The clear flags remove the expiry and the password, and the given fields overwrite the
        // old ones. The result has no password, a null expiresAt, 10 downloads and downloads
        // disallowed.
        val changed = MeApiClient.patchShare(p, share.id, clearTtl = true, clearPassword = true, maxDownloads = 10, allowDownload = false)
        assertEquals(listOf(false, null, 10, false), listOf(changed.hasPassword, changed.expiresAt, changed.maxDownloads, changed.allowDownload))

        MeApiClient.emailShare(p, share.id, "friend@example.org", "Посмотри")
        assertEquals("friend@example.org" to share.url, host.store.outbox.single().let { it.to to it.shareUrl })
        // An invalid address is refused with 422, and the message quotes the address between
        // guillemets.
        val bad = assertThrows(ApiException::class.java) { MeApiClient.emailShare(p, share.id, "не адрес") }
        assertEquals(422, bad.status)
        assertEquals("Некорректный адрес e-mail: «не адрес»", bad.message)

        val events = MeApiClient.listShareEvents(p, share.id)
        // Events are listed newest first. The email event records the recipient in toEmail.
        assertEquals(listOf("email_sent", "updated", "created"), events.map { it.action })
        assertEquals("friend@example.org", events.first().toEmail)

        // A revoked share stays in listShares with revokedAt set and no longer counts for
        // hasShares. Any later patch is refused with 409.
        MeApiClient.revokeShare(p, share.id)
        assertNotNull(MeApiClient.listShares(p, "file", file.id).single().revokedAt)
        assertFalse(MeApiClient.fetchTree(p).files.single().hasShares)
        assertEquals(409, assertThrows(ApiException::class.java) { MeApiClient.patchShare(p, share.id, maxDownloads = 1) }.status)
    }

    @Test fun versionsListAndRestore() {
        val v1 = host.store.putFile("заметка.txt", null, "первая".toByteArray(), "text/plain")
        // The same name in the same place with the replace policy becomes a new version of the
        // same file, so versions read v2.0 then v1.0, newest first.
        host.store.putFile("заметка.txt", null, "вторая правка".toByteArray(), "text/plain", policy = "replace")

        val versions = MeApiClient.listVersions(p, v1.id)
        assertEquals(listOf("v2.0", "v1.0"), versions.map { it.label })
        assertEquals("первая".toByteArray().size.toLong(), versions[1].sizeBytes)

        // Restoring puts the first content back and adds a version rather than dropping one, so
        // the count becomes 3. An unknown version id answers 404.
        MeApiClient.restoreVersion(p, v1.id, versions[1].id)
        assertEquals("первая", String(host.store.content(host.store.files[v1.id]!!)))
        assertEquals(3, MeApiClient.listVersions(p, v1.id).size)
        assertEquals(404, assertThrows(ApiException::class.java) { MeApiClient.restoreVersion(p, v1.id, 999) }.status)
    }

    @Test fun accessGrantsListGrantRevoke() {
        val folder = MeApiClient.createFolder(p, "Общая")
        // The grant reply names the grantee, the role and the resource name, and inherit is true
        // by default.
        val grant = MeApiClient.grantAcl(p, "folder", folder.id, "colleague@clouddrive.test", "editor")
        assertEquals(listOf("colleague@clouddrive.test", "editor", "Общая"), listOf(grant.granteeEmail, grant.role, grant.resourceName))
        assertTrue(grant.inherit)
        // Grants are identified by granteeUserId, which is also what revokeAcl takes.
        assertEquals(listOf(grant.granteeUserId), MeApiClient.listAcl(p, "folder", folder.id).map { it.granteeUserId })

        // An email with no account is refused with 404 user_not_found.
        val unknown = assertThrows(ApiException::class.java) { MeApiClient.grantAcl(p, "folder", folder.id, "nobody@example.org", "viewer") }
        assertEquals(404 to "user_not_found", unknown.status to unknown.code)

        MeApiClient.revokeAcl(p, "folder", folder.id, grant.granteeUserId)
        assertTrue(MeApiClient.listAcl(p, "folder", folder.id).isEmpty())
    }
}
