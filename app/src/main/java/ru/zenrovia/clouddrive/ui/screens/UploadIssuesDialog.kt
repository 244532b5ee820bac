/*
 * Shows the open problems of the upload queue, read from UploadIssuesStore on each composition, in
 * three places: a summary dialog, a card for one issue, and a folder-and-name editor. The summary
 * splits issues by kind into network, name-conflict and other lists. It shows counters from the
 * store's stats and renders each non-empty list through CollapsibleGroup. Actions only hand issue
 * ids to the caller's callbacks, and most then call onDismiss, so the caller decides what retry,
 * replace, rename, drop and skip do. The card finds its issue by id and steps to neighbours by id.
 * The destination dialog writes folder and name into the store before it reports the choice.
 * formatSize renders byte counts for the group rows and the card.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.transfer.UploadIssue
import ru.zenrovia.clouddrive.transfer.UploadIssuesStore

/**
 * Диалог проблем очереди загрузки: сводка по видам ошибок,
 * сворачиваемые группы и групповые действия.
 */
@Composable
fun UploadIssuesDialog(
    onDismiss: () -> Unit,
    onRetry: (List<String>) -> Unit,
    onReplace: (List<String>) -> Unit,
    onRename: (List<String>) -> Unit,
    onDrop: (List<String>) -> Unit,
    onSkip: (List<String>) -> Unit = onDrop,
    // Открыть карточку одной проблемы.
    onDetail: (String) -> Unit,
    // Клик по пути; по умолчанию — как onDetail.
    onPath: (String) -> Unit = onDetail,
) {
    // Read on every composition, not remembered, so the lists and counts below match whatever the
    // store returns at that moment.
    val issues = UploadIssuesStore.openIssues()
    // The counters come from this map, not from the list sizes below, so the two can differ; a
    // missing key is shown as 0.
    val stats = UploadIssuesStore.stats()
    // Kinds are matched as exact strings. An issue whose kind is none of the three appears in no
    // group, yet it is still in issues and is covered by the bulk retry and skip buttons.
    val network = issues.filter { it.kind == "network" }
    val nameConflicts = issues.filter { it.kind == "name_conflict" }
    val other = issues.filter { it.kind == "other" }
    // Конфликты имён, у которых найдены копии с тем же содержимым.
    val withTwins = nameConflicts.filter { (it.contentTwins?.length() ?: 0) > 0 }

    // Все группы изначально свёрнуты.
    var expandNetwork by remember { mutableStateOf(false) }
    // Separate flags let the headers toggle groups independently; only a counter click forces a
    // single group open.
    var expandNames by remember { mutableStateOf(false) }
    var expandOther by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Bulk buttons appear only when the store has open issues. Each sends every open
                // id, of any kind, in one call and then closes the dialog.
                if (issues.isNotEmpty()) {
                    TextButton(onClick = {
                        onRetry(issues.map { it.id }); onDismiss()
                    }) { Text("Повторить все") }
                    // Skip goes through onSkip, which defaults to onDrop when the caller passes
                    // nothing else.
                    TextButton(onClick = {
                        onSkip(issues.map { it.id }); onDismiss()
                    }) { Text("Пропустить все") }
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Закрыть") }
        },
        title = { Text("Проблемы загрузки") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "Очередь завершена. Списки свёрнуты — раскройте группу. Нажмите путь, чтобы сменить папку или имя.",
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Сводка проблем; клик по показателю раскрывает одноимённую группу.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Clicking a counter opens its group and collapses the other two. If that list
                    // is empty, no group is rendered, so the click only changes the counter's
                    // colour.
                    Kpi(
                        "Сеть", stats["network"] ?: 0, Modifier.weight(1f),
                        selected = expandNetwork, onClick = { expandNetwork = true; expandNames = false; expandOther = false },
                    )
                    Kpi(
                        "Имена", stats["nameConflict"] ?: 0, Modifier.weight(1f),
                        selected = expandNames, onClick = { expandNames = true; expandNetwork = false; expandOther = false },
                    )
                    // Has no onClick, so it cannot be clicked; highlighted keeps its number in the
                    // primary colour whatever group is open.
                    Kpi("Дубль", stats["withTwins"] ?: 0, Modifier.weight(1f), highlighted = true)
                    Kpi(
                        "Прочее", stats["other"] ?: 0, Modifier.weight(1f),
                        selected = expandOther, onClick = { expandOther = true; expandNetwork = false; expandNames = false },
                    )
                }
                // Пропуск одной проблемы закрывает диалог, только когда опустела вся очередь.
                if (network.isNotEmpty()) {
                    // onAction skips one issue by id and then asks the store again, so it sees the
                    // queue as it is after onSkip has run.
                    CollapsibleGroup(
                        title = "Сетевые ошибки", items = network, expanded = expandNetwork,
                        onToggle = { expandNetwork = !expandNetwork },
                        onDetail = onDetail, onPath = onPath,
                        onAction = {
                            onSkip(listOf(it))
                            if (UploadIssuesStore.openIssues().isEmpty()) onDismiss()
                        },
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The value returned by UploadIssuesDialogNetworkActions for these
                            // arguments is invoked at once inside the row.
                            UploadIssuesDialogNetworkActions(onRetry, network, onDismiss, onSkip)()
                        }
                    }
                }
                if (nameConflicts.isNotEmpty()) {
                    CollapsibleGroup(
                        title = "Конфликт имени", items = nameConflicts, expanded = expandNames,
                        onToggle = { expandNames = !expandNames },
                        onDetail = onDetail, onPath = onPath,
                        onAction = {
                            onSkip(listOf(it))
                            if (UploadIssuesStore.openIssues().isEmpty()) onDismiss()
                        },
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Replace and rename act on every name conflict in the group together,
                            // not on the rows that are shown.
                            TextButton(onClick = { onReplace(nameConflicts.map { it.id }); onDismiss() }) { Text("Заменить") }
                            TextButton(onClick = { onRename(nameConflicts.map { it.id }); onDismiss() }) { Text("Переименовать") }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            if (withTwins.isNotEmpty()) {
                                // Only shown when some conflict has content twins, and it drops
                                // just that subset. For example, with 5 conflicts of which 2 have
                                // twins, onDrop gets 2 ids.
                                TextButton(onClick = { onDrop(withTwins.map { it.id }); onDismiss() }) { Text("Удалить дубль") }
                            }
                            // Unlike the per-row skip, this skips all conflicts and closes the
                            // dialog at once.
                            TextButton(onClick = { onSkip(nameConflicts.map { it.id }); onDismiss() }) { Text("Пропустить") }
                        }
                    }
                }
                if (other.isNotEmpty()) {
                    CollapsibleGroup(
                        title = "Другие ошибки", items = other, expanded = expandOther,
                        onToggle = { expandOther = !expandOther },
                        onDetail = onDetail, onPath = onPath,
                        onAction = {
                            onSkip(listOf(it))
                            if (UploadIssuesStore.openIssues().isEmpty()) onDismiss()
                        },
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The value returned by UploadIssuesDialogOtherActions is invoked at
                            // once inside the row, as for the network group.
                            UploadIssuesDialogOtherActions(onRetry, other, onDismiss, onSkip)()
                        }
                    }
                }
                // When nothing is open, every group is hidden and only this line and the counters
                // remain.
                if (issues.isEmpty()) {
                    Text("Нет открытых проблем")
                }
            }
        },
    )
}

/**
 * One summary counter: a bold number over a small upper-case label.
 */
@Composable
private fun Kpi(
    label: String,
    count: Int,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    selected: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // Becomes clickable only when onClick is given; padding is applied after clickable, so the
    // padded area is inside the click target.
    Column(
        modifier = modifier
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Primary colour marks either a permanent highlight or the group that a counter click last
        // opened.
        Text(
            count.toString(),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            color = if (highlighted || selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
        )
        // The label is upper-cased here, so callers pass it in normal case.
        Text(label.uppercase(), fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

// Сворачиваемая группа: клик по заголовку переключает её; действия и список видны только в раскрытом виде.
@Composable
private fun CollapsibleGroup(
    title: String,
    items: List<UploadIssue>,
    expanded: Boolean,
    onToggle: () -> Unit,
    onDetail: (String) -> Unit,
    onPath: (String) -> Unit,
    onAction: (String) -> Unit,
    content: @Composable () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The header shows an arrow and the count; for example, 3 collapsed items read "▸ Сетевые
        // ошибки (3)".
        TextButton(onClick = onToggle) {
            Text(
                "${if (expanded) "▾" else "▸"} $title (${items.size})",
                fontWeight = FontWeight.SemiBold,
            )
        }
        // When collapsed, nothing below the header is composed, so the group's bulk buttons cannot
        // be reached.
        if (expanded) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The caller's bulk actions sit in one row above the issue list.
                content()
            }
            // Each row shows the name, then a link-styled path, then a subtitle, then the size
            // with per-issue buttons.
            items.forEach { issue ->
                Column(
                    modifier = Modifier.padding(vertical = 4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The name is shown as-is; the path line below falls back to it when uriString
                    // is blank.
                    Text(
                        issue.name,
                        fontWeight = FontWeight.Medium,
                    )
                    // Путь кликабелен и выглядит как ссылка.
                    Text(
                        issue.uriString.ifBlank { issue.name },
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.clickable { onPath(issue.id) },
                    )
                    // Первая копия с тем же содержимым, иначе текст ошибки.
                    val subtitle = issue.contentTwins?.optJSONObject(0)?.let {
                        // path is preferred over name. If both are blank, takeIf yields null and
                        // the subtitle falls back to the error text. The same happens when
                        // contentTwins is null or its first entry is not an object.
                        it.optString("path").ifBlank { it.optString("name") }
                    }?.takeIf { it.isNotBlank() } ?: issue.error
                    Text(
                        subtitle,
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Shows the size of the file being uploaded; the size of any existing copy
                        // is shown only on the detail card.
                        Text(
                            formatSize(issue.sizeBytes),
                            fontSize = 11.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // onDetail gets the id and no issue object, so the card looks the issue up
                        // in the store again.
                        TextButton(onClick = { onDetail(issue.id) }) { Text("Подробнее") }
                        // The per-row skip goes to onAction, and the caller decides whether the
                        // dialog closes.
                        TextButton(onClick = { onAction(issue.id) }) { Text("Пропустить") }
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}

/**
 * Карточка одной проблемы: навигация по очереди, имя, путь, размеры,
 * копии с тем же содержимым, текст ошибки и действия.
 */
@Composable
fun UploadIssueDetailDialog(
    issueId: String,
    onDismiss: () -> Unit,
    onRetry: (List<String>) -> Unit,
    onReplace: (List<String>) -> Unit,
    onRename: (List<String>) -> Unit,
    onDrop: (List<String>) -> Unit,
    onSkip: (List<String>) -> Unit = onDrop,
    // Клик по пути и кнопка «Показать».
    onPath: (String) -> Unit,
    // Переход к соседней проблеме очереди.
    onNavigate: (String) -> Unit,
) {
    // Position and total come from the current open list, so "i / N" shifts as issues are
    // resolved.
    val all = UploadIssuesStore.openIssues()
    // An id that is not in the list gives -1, and getOrNull(-1) is null.
    val idx = all.indexOfFirst { it.id == issueId }
    // A missing issue calls onDismiss during composition and returns before any dialog is drawn.
    val issue = all.getOrNull(idx) ?: run { onDismiss(); return }
    val twins = issue.contentTwins

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (issue.kind == "name_conflict") {
                // Only name conflicts get replace and rename. Both act on this one issue and close
                // the card.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Button(onClick = { onReplace(listOf(issue.id)); onDismiss() }) { Text("Заменить") }
                    OutlinedButton(onClick = { onRename(listOf(issue.id)); onDismiss() }) {
                        // The twin count goes into the label; for example, 2 twins read
                        // "Переименовать (2)".
                        Text(if (twins != null && twins.length() > 0) "Переименовать (${twins.length()})" else "Переименовать")
                    }
                }
            } else {
                // Any kind other than name_conflict, including unknown kinds, gets a single retry
                // button.
                Button(onClick = { onRetry(listOf(issue.id)); onDismiss() }) { Text("Повторить") }
            }
        },
        dismissButton = {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Unlike the other buttons, Show does not dismiss, so the card stays open after
                // onPath.
                TextButton(onClick = { onPath(issue.id) }) { Text("Показать") }
                // onSkip defaults to onDrop when the caller does not pass it.
                TextButton(onClick = { onSkip(listOf(issue.id)); onDismiss() }) { Text("Пропустить") }
            }
        },
        title = { Text("Проблема загрузки") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Навигация ‹ i/N › по открытым проблемам.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Disabled on the first issue; the idx check in onClick is a second guard on
                    // the same bound.
                    TextButton(
                        onClick = { if (idx > 0) onNavigate(all[idx - 1].id) },
                        enabled = idx > 0,
                    ) { Text("‹") }
                    // Shown one-based; for example, idx 0 of 3 issues reads "1 / 3" with the
                    // previous button disabled.
                    Text("${idx + 1} / ${all.size}", fontSize = 13.sp)
                    // Disabled on the last issue; with 3 issues, lastIndex is 2.
                    TextButton(
                        onClick = { if (idx < all.lastIndex) onNavigate(all[idx + 1].id) },
                        enabled = idx < all.lastIndex,
                    ) { Text("›") }
                }
                // Same name-then-path layout as the group rows in the summary dialog.
                Text(issue.name, fontWeight = FontWeight.Medium)
                // Путь кликабелен и выглядит как ссылка.
                Text(
                    issue.uriString.ifBlank { issue.name },
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.clickable { onPath(issue.id) },
                )
                // The size of the file being uploaded, labelled as the new one.
                Text(
                    "Новый · ${formatSize(issue.sizeBytes)}",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Файл, уже лежащий на диске под этим именем.
                issue.existing?.let { ex ->
                    val path = ex.optString("path")
                        .ifBlank { ex.optString("name") }
                    // optLong returns 0 when size_bytes is missing, so that case reads "0 Б".
                    Text(
                        "На диске · $path · ${formatSize(ex.optLong("size_bytes"))}",
                        fontSize = 12.sp,
                    )
                }
                // Unlike the group subtitle, which shows only the first twin, the card lists every
                // twin.
                if (twins != null && twins.length() > 0) {
                    Text("То же содержимое:", fontWeight = FontWeight.SemiBold)
                    for (i in 0 until twins.length()) {
                        // Entries that are not JSON objects are skipped, so the bullet count can
                        // be lower than twins.length().
                        val t = twins.optJSONObject(i) ?: continue
                        val path = t.optString("path").ifBlank { t.optString("name") }
                        Text("• $path", fontSize = 12.sp)
                    }
                }
                // The error text is always shown last, even when twins or an existing file are
                // listed above it.
                Text(issue.error, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
    )
}

/**
 * Перезапуск карточки проблемы (UploadIssueDetailDialogContent): та же карточка, составленная с
 * данным composer, как это делает перекомпозиция. default не нужен: onSkip передаётся всегда.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun uploadIssuesDialogContent(
    issueId: String, onDismiss: () -> Unit, onRetry: (Any?) -> Unit, onReplace: (Any?) -> Unit, onRename: (Any?) -> Unit,
    onDrop: (Any?) -> Unit, onSkip: (Any?) -> Unit, onPath: (Any?) -> Unit, onNavigate: (Any?) -> Unit,
    changed: Int, default: Int, composer: Composer, force: Int,
): Any? {
    // Wraps the card call in a composable lambda with no parameters. The next line invokes it with
    // the given composer and with changed after its lowest bit is set.
    val card: @Composable () -> Unit = {
        UploadIssueDetailDialog(issueId, onDismiss, onRetry, onReplace, onRename, onDrop, onSkip, onPath, onNavigate)
    }
    (card as (Composer, Int) -> Unit)(composer, changed or 1)
    // The result is always Unit, whatever the card composed.
    return Unit
}

/**
 * Диалог выбора папки назначения и имени для одной проблемы загрузки.
 * onApplied получает true для замены и false, чтобы сохранить оба файла.
 */
@Composable
fun UploadDestinationDialog(
    issueId: String,
    prefs: SecurePrefs,
    onDismiss: () -> Unit,
    onApplied: (replace: Boolean) -> Unit,
) {
    // An unknown id dismisses at once and composes nothing.
    val issue = UploadIssuesStore.get(issueId) ?: run { onDismiss(); return }
    // Seeded once from the issue's name and remembered, so edits survive recomposition.
    var nameDraft by remember { mutableStateOf(issue.name) }
    // Kept as a state object so the same instance can be passed to the folder label, which then
    // reads the current choice.
    val pendingFolderIdState = remember { mutableStateOf(issue.folderId) }
    var pendingFolderId by pendingFolderIdState
    // The remember calls above run before this branch, so the name draft and the chosen folder
    // survive a trip to the picker.
    var pickFolder by remember { mutableStateOf(false) }

    // While picking, the folder picker is shown in place of this dialog. Cancelling returns to
    // this dialog with the folder unchanged.
    if (pickFolder) {
        MoveTargetDialog(
            title = "Папка назначения",
            prefs = prefs,
            onDismiss = { pickFolder = false },
            onPicked = { pendingFolderId = it; pickFolder = false },
        )
        return
    }
    // The two confirm buttons write the same destination and differ only in the flag passed to
    // onApplied.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The name is trimmed, and a blank result falls back to the issue's own name; for
                // example, "  " keeps issue.name.
                Button(onClick = {
                    UploadIssuesStore.updateDestination(
                        issueId,
                        pendingFolderId,
                        nameDraft.trim().ifBlank { issue.name },
                    )
                    onApplied(true) // с заменой
                }) { Text("Заменить") }
                // Same store write as above; false asks the caller to keep both the existing and
                // the new file.
                OutlinedButton(onClick = {
                    UploadIssuesStore.updateDestination(
                        issueId,
                        pendingFolderId,
                        nameDraft.trim().ifBlank { issue.name },
                    )
                    onApplied(false) // keep both
                }) { Text("Оба файла") }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отмена") }
        },
        title = { Text("Куда и как сохранить") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The source uriString is shown read-only; only the cloud name and folder can be
                // edited.
                Text(
                    issue.uriString,
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                OutlinedTextField(
                    value = nameDraft,
                    onValueChange = { nameDraft = it },
                    label = { Text("Имя в облаке") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Opens the picker; the label inside is recomputed from the shared folder-id
                // state.
                TextButton(onClick = { pickFolder = true }) {
                    // A null folder id means the root; otherwise the picked folder's name.
                    with(UploadDestinationDialogFolderLabel(pendingFolderIdState)) { invoke() }
                }
            }
        },
    )
}

/**
 * Binary units with 1024 steps, formatted with the default locale. For example, 1023 gives "1023
 * Б", 1536 gives "1.5 КБ", and 3 GiB gives "3.00 ГБ". A negative count falls into the first
 * branch.
 */
private fun formatSize(bytes: Long): String = when {
    // Whole bytes with no decimals; every larger unit gets one decimal place, except gigabytes,
    // which get two.
    bytes < 1024 -> "$bytes Б"
    bytes < 1024 * 1024 -> "%.1f КБ".format(bytes / 1024.0)
    bytes < 1024L * 1024 * 1024 -> "%.1f МБ".format(bytes / (1024.0 * 1024))
    else -> "%.2f ГБ".format(bytes / (1024.0 * 1024 * 1024))
}
