/*
 * Renders the profile's name and email fields and a button that saves the name. All state is
 * passed in as MutableState and owned by the caller. The name field writes each edit straight into
 * displayName, email stays read-only, and the status text shows only when it is non-blank.
 * Pressing save sets saving, sends the current name to MeApiClient.updateProfile on the IO
 * dispatcher, then passes the returned profile to applyProfile or shows the error in a toast, and
 * clears saving in both cases.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.components.PrimaryAction
import ru.zenrovia.clouddrive.ui.components.SoftLabel

@Composable
internal fun ColumnScope.ProfileIdentitySection(
    scope: CoroutineScope,
    securePrefs: SecurePrefs,
    context: Context,
    displayName: MutableState<String>,
    saving: MutableState<Boolean>,
    email: MutableState<String>,
    status: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    Text("Учётные данные", style = MaterialTheme.typography.titleMedium)
    OutlinedTextField(
        value = displayName.value,
        onValueChange = { displayName.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Имя") },
        enabled = !saving.value,
        singleLine = true,
    )
    OutlinedTextField(
        value = email.value,
        onValueChange = {},
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Email") },
        enabled = false,
        readOnly = true,
        singleLine = true,
    )
    SoftLabel("Email меняется только администратором.")

    if (status.value.isNotBlank()) {
        SoftLabel(status.value, maxLines = 3)
    }
    val saveNameLabel = if (saving.value) "Сохранение…" else "Сохранить имя"
    // Save is offered only while no save or load is running and the name has non-whitespace text,
    // so a name of "  " keeps the button disabled.
    val nameEnabled = !saving.value && !loading.value && displayName.value.isNotBlank()
    // Keyed only on scope, prefs and context, the lambda reads displayName.value when it runs
    // rather than when it is built, so it still sends the latest typed text.
    val onSave: () -> Unit = remember(scope, securePrefs, context) {
        {
            // Setting this first disables both the name field and the button before the request
            // starts, which blocks a second overlapping save.
            saving.value = true
            scope.launch {
                runCatching {
                    withContext(Dispatchers.IO) {
                        MeApiClient.updateProfile(securePrefs, displayName.value)
                    }
                }.onSuccess {
                    // Both fields take the values returned by the server rather than the typed
                    // text, and the cache follows them.
                    applyProfile(securePrefs, displayName, email, it)
                    Toast.makeText(context, "Имя обновлено", Toast.LENGTH_SHORT).show()
                }.onFailure { throwable ->
                    Toast.makeText(
                        context,
                        throwable.message ?: "Не удалось сохранить имя",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
                // Reached after either branch, because runCatching turns a thrown error into the
                // failure callback, so the form unlocks after a failure too.
                saving.value = false
            }
        }
    }
    PrimaryAction(
        label = saveNameLabel,
        enabled = nameEnabled,
        onClick = onSave,
    )
}
