/*
 * Renders the profile header: an avatar next to the display name, the email and a button that
 * opens a content picker filtered to images. Every value is read from MutableState holders owned
 * by the caller. Reading `.value` here makes the header recompose whenever the caller changes
 * them, for example after `applyProfile` writes the server's values.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.zenrovia.clouddrive.ui.components.SoftLabel
import ru.zenrovia.clouddrive.ui.components.UserAvatar

/**
 * An extension on ColumnScope, so it can only be placed inside a Column. It only reads the given
 * states and never writes them.
 */
@Composable
internal fun ColumnScope.ProfileSectionContent(
    email: MutableState<String>,
    displayName: MutableState<String>,
    avatarBitmap: MutableState<Bitmap?>,
    pickAvatar: ManagedActivityResultLauncher<String, Uri?>,
    saving: MutableState<Boolean>,
    loading: MutableState<Boolean>,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserAvatar(
            emailOrName = email.value,
            displayName = displayName.value,
            avatarBitmap = avatarBitmap.value,
            sizeDp = 72.dp,
        )
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A blank or whitespace-only name falls back to a fixed label; for example, "  " shows
            // the placeholder instead of an empty title.
            Text(
                displayName.value.ifBlank { "Пользователь" },
                style = MaterialTheme.typography.titleMedium,
            )
            // A long email is limited to two lines, and a blank email shows a dash.
            SoftLabel(email.value.ifBlank { "—" }, maxLines = 2)
            // Avatar picking is disabled while the profile is loading or being saved
            OutlinedButton(
                onClick = { pickAvatar.launch("image/*") },
                enabled = !saving.value && !loading.value,
            ) {
                Text("Сменить аватар")
            }
        }
    }
}
