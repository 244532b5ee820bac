/*
 * Renders one access grant of a resource as a row showing the grantee, the role and the creation
 * time, with a button that revokes the grant. The row itself only reads the grant. The screen's
 * busy, status and ACL state holders, along with the resource and the grant, are passed unchanged
 * to revokeAcl when the button is pressed. The button follows the shared busy flag, so it is
 * disabled for as long as busy is true.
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
internal fun AclGrantRow(
    scope: CoroutineScope,
    securePrefs: SecurePrefs,
    context: Context,
    resource: FavoriteResource,
    grant: AclGrant,
    busy: MutableState<Boolean>,
    statusText: MutableState<String>,
    aclTarget: MutableState<FavoriteResource?>,
    aclLoading: MutableState<Boolean>,
    aclError: MutableState<String?>,
    aclGrants: MutableState<List<AclGrant>>
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the text column all the width the button leaves, so the button stays at
        // the row's end.
        Column(Modifier.weight(1f)) {
            // With no email, the numeric id is shown instead, e.g. a grantee id of 42 reads
            // "user_id=42".
            Text(grant.granteeEmail ?: "user_id=${grant.granteeUserId}", style = MaterialTheme.typography.bodyMedium)
            // Role and formatted creation time share one line, e.g. "reader · " followed by the
            // displayTimestamp output.
            Text(
                "${grant.role} · ${displayTimestamp(grant.createdAt)}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Because the button reads busy.value, it is recomposed and re-enabled once busy returns
        // to false.
        TextButton(
            enabled = !busy.value,
            onClick = {
                revokeAcl(
                    scope,
                    busy,
                    statusText,
                    context,
                    securePrefs,
                    aclTarget,
                    aclLoading,
                    aclError,
                    aclGrants,
                    resource,
                    grant
                )
            }
        ) {
            Text(stringResource(R.string.acl_revoke))
        }
    }
}
