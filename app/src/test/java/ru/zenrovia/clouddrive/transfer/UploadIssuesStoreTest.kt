/*
 * Checks UploadIssuesStore, which records failed uploads as issues with a kind taken from the
 * exception and counts them by kind. Callers move issues through statuses, and an issue leaves the
 * open list once it is resolved. The Before step marks every open issue dropped, so each test
 * starts with no open issues. isTransient is checked separately for which failures count as worth
 * retrying.
 */
package ru.zenrovia.clouddrive.transfer

import android.app.Application
import java.net.SocketTimeoutException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.zenrovia.clouddrive.api.ApiException

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UploadIssuesStoreTest {
    @Before
    fun clear() = UploadIssuesStore.markStatus(UploadIssuesStore.openIssues().map { it.id }, "dropped")

    @Test
    fun recordsClassifiesReplacesAndResolves() {
        // A 409 that carries an existing entry is a name_conflict, and a 504 is network; stats
        // counts one of each under its own key.
        val conflict = UploadIssuesStore.record(
            "a.jpg", 7, "content://a", 10,
            ApiException("Файл с таким именем уже есть", 409, existing = JSONObject().put("id", 3)),
        )
        val net = UploadIssuesStore.record("b.jpg", null, "content://b", 20, ApiException("HTTP 504", 504))
        assertEquals("name_conflict", conflict.kind)
        assertEquals("content://a", conflict.uriString)
        assertEquals("network", net.kind)
        assertEquals(mapOf("network" to 1, "nameConflict" to 1, "withTwins" to 0, "other" to 0, "total" to 2), UploadIssuesStore.stats())

        // A retry that fails again replaces the entry under the same id.
        val again = UploadIssuesStore.record("b.jpg", null, "content://b", 20, IllegalStateException("boom"), net.id)
        assertEquals(net.id, again.id)
        assertEquals("other", again.kind)
        assertEquals("boom", again.error)
        assertEquals(2, UploadIssuesStore.openIssues().size)

        // An issue marked resolving can still be read; once resolved, it is gone from both get and
        // openIssues.
        UploadIssuesStore.markStatus(listOf(conflict.id), "resolving")
        assertEquals("resolving", UploadIssuesStore.get(conflict.id)?.status)
        UploadIssuesStore.markStatus(listOf(conflict.id), "resolved")
        assertNull(UploadIssuesStore.get(conflict.id))
        assertEquals(listOf(net.id), UploadIssuesStore.openIssues().map { it.id })
    }

    @Test
    fun transientOnlyForNetworkAndServerTrouble() {
        // 503, 429 and a socket timeout are transient. This 500 is not, and neither are 409, 413
        // or 400.
        assertTrue(UploadIssuesStore.isTransient(ApiException("Service unavailable", 503)))
        assertTrue(UploadIssuesStore.isTransient(ApiException("Too many requests", 429)))
        assertTrue(UploadIssuesStore.isTransient(SocketTimeoutException("timeout")))
        assertFalse(UploadIssuesStore.isTransient(ApiException("Превышена квота", 500)))
        assertFalse(UploadIssuesStore.isTransient(ApiException("Конфликт", 409)))
        assertFalse(UploadIssuesStore.isTransient(ApiException("Слишком большой файл", 413)))
        assertFalse(UploadIssuesStore.isTransient(ApiException("Bad request", 400)))
    }
}
