package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.zenrovia.clouddrive.api.TreeFolder
import ru.zenrovia.clouddrive.security.SecurePrefs

/**
 * Выбор папки назначения: обход дерева папок от корня, «Сюда» отдаёт id открытой папки
 * (null — корень).
 */
@Composable
fun MoveTargetDialog(
    title: String,
    prefs: SecurePrefs,
    onDismiss: () -> Unit,
    onPicked: (Int?) -> Unit,
) {
    val path = remember { mutableStateOf(listOf(Crumb(null, "Корень"))) }
    val folders = remember { mutableStateOf<List<TreeFolder>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val current = path.value.last()
    LaunchedEffect(current.id) {
        error.value = null
        folders.value = try {
            loadTree(prefs, current.id).folders
        } catch (e: Exception) {
            error.value = e.message ?: "Не удалось загрузить папки"
            emptyList()
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onPicked(current.id) }) { Text("Сюда") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(path.value.joinToString(" / ") { it.name }, style = MaterialTheme.typography.bodySmall)
                if (path.value.size > 1) {
                    TextButton(onClick = { path.value = path.value.dropLast(1) }) { Text("← Назад") }
                }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                folders.value.forEach { f ->
                    TextButton(onClick = { path.value = path.value + Crumb(f.id, f.name) }, modifier = Modifier.fillMaxWidth()) {
                        Text(f.name, Modifier.fillMaxWidth())
                    }
                }
            }
        },
    )
}
