/*
 * Revokes one user's access to a resource, then rereads the grant list if that resource's access
 * sheet is still open. The private helper sends resource type, resource id and grantee user id to
 * the API client. The public CoroutineScope extension sets busy, clears the old error and launches
 * the revoke on the IO dispatcher. Any exception is shown both in aclError and through showError.
 * The finally block clears aclLoading and busy.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.zenrovia.clouddrive.api.AclGrant
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs

/**
 * Removes a single grantee's access, identified by resource type, resource id and grantee user id.
 */
private suspend fun revokeAcl(prefs: SecurePrefs, resource: BrowserResource, grant: AclGrant): JSONObject =
    MeApiClient.revokeAcl(prefs, resource.resourceType, resource.id, grant.granteeUserId)

/**
 * Кнопка отзыва в строке доступа: отзывает grant и перечитывает список, пока открыт тот же ресурс.
 */
internal fun CoroutineScope.revokeAcl(
    busy: MutableState<Boolean>,
    statusText: MutableState<String>,
    context: Context,
    securePrefs: SecurePrefs,
    aclTarget: MutableState<BrowserResource?>,
    aclLoading: MutableState<Boolean>,
    aclError: MutableState<String?>,
    aclGrants: MutableState<List<AclGrant>>,
    resource: BrowserResource,
    grant: AclGrant,
) {
    busy.value = true
    aclError.value = null
    launch {
        try {
            withContext(Dispatchers.IO) { revokeAcl(securePrefs, resource, grant) }
            Toast.makeText(context, "Доступ отозван", Toast.LENGTH_SHORT).show()
            // Checked after the revoke returns, so if another resource's sheet was opened
            // meanwhile, its grants are not replaced by this resource's list.
            if (aclTarget.value == resource) {
                aclLoading.value = true
                aclGrants.value = withContext(Dispatchers.IO) { loadAcl(securePrefs, resource) }
            }
        } catch (e: Exception) {
            // A null exception message falls back to the fixed text.
            aclError.value = e.message ?: "Не удалось отозвать доступ"
            showError(context, statusText, "Не удалось отозвать доступ", e)
        } finally {
            // Cleared even when no reload was started, which leaves it false as it was.
            aclLoading.value = false
            busy.value = false
        }
    }
}
