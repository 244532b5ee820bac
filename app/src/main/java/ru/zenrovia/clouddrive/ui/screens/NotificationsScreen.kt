/*
 * Shows the user's notifications, with top-bar actions to reload and to mark everything read.
 * refresh fills the screen-local items, error and loading states from NotificationsRefresh on the
 * IO dispatcher. markAllRead sends NotificationsMarkAll for the unread ids on screen and then
 * calls refresh, so the read flags shown come back from the server. The list body is drawn by
 * NotificationsScreenContent from the same three states, and NotificationItem renders one entry.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.zenrovia.clouddrive.api.UserNotification
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.components.CloudScaffold
import ru.zenrovia.clouddrive.ui.components.SoftLabel
import ru.zenrovia.clouddrive.ui.components.displayTimestamp

/** Уведомления пользователя: список с сервера, обновить и «прочитать все». */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationsScreen(securePrefs: SecurePrefs, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val items = remember { mutableStateOf<List<UserNotification>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }

    fun refresh() {
        // When not enrolled it returns before touching loading, so nothing is fetched and the
        // items and error keep their current values.
        if (!securePrefs.isEnrolled) return
        // loading is set before the coroutine starts, so both top-bar buttons disable at once
        // until the finally block clears it.
        loading.value = true
        scope.launch {
            try {
                items.value = withContext(Dispatchers.IO) { NotificationsRefresh(securePrefs)() }
                // The error is cleared only on success. After a failed reload the previously
                // loaded items stay on screen with the message.
                error.value = null
            } catch (e: Exception) {
                error.value = e.message ?: "Не удалось загрузить уведомления"
            } finally {
                // Runs on success and on failure, so the buttons are always re-enabled.
                loading.value = false
            }
        }
    }

    // If nothing is unread, the mark request is still sent with an empty id list.
    fun markAllRead() {
        // The unread ids are taken from the list on screen at the moment of the tap.
        val unread = items.value.filter { it.readAt == null }.map { it.id }
        scope.launch {
            try {
                // This step does not set loading, so the buttons stay enabled during the mark
                // request. The refresh afterwards sets loading.
                withContext(Dispatchers.IO) { NotificationsMarkAll(securePrefs, unread)() }
            } catch (e: Exception) {
                error.value = e.message ?: "Не удалось отметить уведомления"
            }
            // Runs after both success and failure. A mark error set above is replaced with null if
            // this reload succeeds.
            refresh()
        }
    }

    // The Unit key loads the list once when the screen enters composition.
    LaunchedEffect(Unit) { refresh() }

    CloudScaffold(
        topBar = {
            TopAppBar(
                title = { Text("Уведомления") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
                },
                actions = {
                    IconButton(onClick = { markAllRead() }, enabled = !loading.value) {
                        Icon(Icons.Filled.DoneAll, contentDescription = "Прочитать все")
                    }
                    IconButton(onClick = { refresh() }, enabled = !loading.value) {
                        Icon(Icons.Filled.Refresh, contentDescription = "Обновить")
                    }
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The content object gets the same state holders that refresh writes, so each reload
            // recomposes the list.
            with(NotificationsScreenContent(error, items, loading)) { Content() }
        }
    }
}

/** Одно уведомление; непрочитанное — заголовок жирным. */
@Composable
fun NotificationItem(n: UserNotification) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            // An unread entry (readAt == null) gets a bold title, and a read one a normal title.
            Text(
                n.title,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = if (n.readAt == null) FontWeight.Bold else FontWeight.Normal,
            )
            // A blank body adds no line, so the card shows only the title and the time.
            if (n.body.isNotBlank()) Text(n.body, style = MaterialTheme.typography.bodyMedium)
            SoftLabel(displayTimestamp(n.createdAt), maxLines = 1)
        }
    }
}
