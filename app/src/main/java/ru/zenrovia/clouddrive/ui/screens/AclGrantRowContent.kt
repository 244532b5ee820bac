/*
 * Renders one access grant of a resource as a row showing the grantee, their role and the grant's
 * creation time, plus a button that starts revocation. The row holds no state of its own. Busy,
 * status and the ACL dialog states are hoisted MutableStates shared with the caller and passed
 * straight to scope.revokeAcl, so any change it makes to busy recomposes this row.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.R
import ru.zenrovia.clouddrive.api.AclGrant
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.components.displayTimestamp

@Composable
internal fun AclGrantRowContent(
    scope: CoroutineScope,
    securePrefs: SecurePrefs,
    context: Context,
    resource: BrowserResource,
    grant: AclGrant,
    busy: MutableState<Boolean>,
    statusText: MutableState<String>,
    aclTarget: MutableState<BrowserResource?>,
    aclLoading: MutableState<Boolean>,
    aclError: MutableState<String?>,
    aclGrants: MutableState<List<AclGrant>>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Weight 1f gives the text column all width the button leaves, keeping the button at the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            // A null granteeEmail falls back to the numeric id, e.g. granteeUserId 42 shows as
            // user_id=42.
            Text(
                text = grant.granteeEmail ?: "user_id=${grant.granteeUserId}",
                style = MaterialTheme.typography.bodyMedium,
            )
            // Role and creation time share one line joined by a middle dot, with displayTimestamp
            // formatting createdAt.
            Text(
                text = "${grant.role} · ${displayTimestamp(grant.createdAt)}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Reading busy.value disables the button while busy is true, so repeated taps cannot start
        // another revocation until busy clears.
        TextButton(
            onClick = {
                scope.revokeAcl(
                    busy = busy,
                    statusText = statusText,
                    context = context,
                    securePrefs = securePrefs,
                    aclTarget = aclTarget,
                    aclLoading = aclLoading,
                    aclError = aclError,
                    aclGrants = aclGrants,
                    resource = resource,
                    grant = grant,
                )
            },
            enabled = !busy.value,
        ) {
            Text(stringResource(R.string.files_acl_revoke))
        }
    }
}
