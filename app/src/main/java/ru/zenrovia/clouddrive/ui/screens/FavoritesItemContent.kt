/*
 * Renders one row of a lazy list of ACL grants: invoke looks up the grant at the given index and
 * draws AclGrantRow inside a surface with medium shapes and the surfaceVariant color. The busy,
 * status text, ACL target, loading, error and grant-list state holders are handed to AclGrantRow
 * as the same objects, so that row reads and writes the state the enclosing screen owns.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.zenrovia.clouddrive.api.AclGrant
import ru.zenrovia.clouddrive.security.SecurePrefs

// itemContent lambda of LazyListScope.items(): shows one ACL grant on a surface.
internal class FavoritesItemContent(
    private val items: List<AclGrant>,
    private val coroutineScope: CoroutineScope,
    private val securePrefs: SecurePrefs,
    private val context: Context,
    private val resource: FavoriteResource,
    private val busyDelegate: MutableState<Boolean>,
    private val statusTextDelegate: MutableState<String>,
    private val aclTargetDelegate: MutableState<FavoriteResource?>,
    private val aclLoadingDelegate: MutableState<Boolean>,
    private val aclErrorDelegate: MutableState<String?>,
    private val aclGrantsDelegate: MutableState<List<AclGrant>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within the bounds of items, or this lookup throws
        // IndexOutOfBoundsException, so items must be the list whose size was given to the lazy
        // list.
        val grant = items[index]
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            AclGrantRow(coroutineScope, securePrefs, context, resource, grant,
                busyDelegate, statusTextDelegate, aclTargetDelegate, aclLoadingDelegate,
                aclErrorDelegate, aclGrantsDelegate)
        }
    }
}
