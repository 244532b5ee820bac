/*
 * Shows the device enrollment screen, where a key is typed, scanned as a QR code or supplied as a
 * pending URI from the caller. Every QR source goes through applyQrRaw, which either opens an
 * invite link or fills the key field. Pressing the main button calls DeviceEnrollClient.enroll off
 * the main thread. A "mfa_required" reply stores challengeId, which switches the screen into a
 * second step that shows a 2FA code field and resends the key with the code. Any other reply
 * clears the inputs, starts sync scheduling and calls onEnrolled.
 */
package ru.zenrovia.clouddrive.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.zenrovia.clouddrive.enroll.DeviceEnrollClient
import ru.zenrovia.clouddrive.enroll.EnrollQrParser
import ru.zenrovia.clouddrive.enroll.QrScanActivity
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.sync.SyncScheduler
import ru.zenrovia.clouddrive.ui.components.PrimaryAction
import ru.zenrovia.clouddrive.ui.components.ScreenScaffold
import ru.zenrovia.clouddrive.ui.components.SecondaryAction
import ru.zenrovia.clouddrive.ui.components.SectionCard
import ru.zenrovia.clouddrive.ui.components.SoftLabel

@Composable
fun EnrollScreen(
  securePrefs: SecurePrefs,
  pendingEnrollUri: String? = null,
  onPendingEnrollConsumed: () -> Unit = {},
  onEnrolled: () -> Unit
) {
  val ctx = LocalContext.current
  val scope = rememberCoroutineScope()
  var enrollmentKey by remember { mutableStateOf("") }
  var mfaCode by remember { mutableStateOf("") }
  // A non-null value marks the 2FA step: it shows the code field, changes the button label and
  // selects the five-argument enroll call.
  var challengeId by remember { mutableStateOf<String?>(null) }
  var message by remember {
    mutableStateOf("Устройство не привязано. Вставьте ключ или отсканируйте QR.")
  }
  // Disables the fields and buttons while a request runs so a second enroll cannot start; the
  // finally block resets it.
  var busy by remember { mutableStateOf(false) }

  // There are three outcomes: an unparsable string shows a toast, an invite link with no key opens
  // a viewer, and a key fills the field. A parse with neither a key nor an invite changes nothing.
  fun applyQrRaw(raw: String) {
    val parsed = EnrollQrParser.parse(raw) ?: run {
      Toast.makeText(ctx, "Не удалось разобрать QR", Toast.LENGTH_LONG).show()
      return
    }
    val invite = parsed.inviteUrl
    // A QR with only an invite link is opened in the browser instead of enrolling here
    if (!invite.isNullOrBlank() && parsed.enrollmentKey.isEmpty()) {
      try {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(invite)))
      } catch (_: Exception) {
        Toast.makeText(ctx, "Откройте ссылку в браузере", Toast.LENGTH_LONG).show()
      }
      return
    }
    if (parsed.enrollmentKey.isNotEmpty()) {
      // Replaces whatever was typed; nothing is sent until the user presses the button.
      enrollmentKey = parsed.enrollmentKey
      message = "Ключ из QR подставлен. Нажмите «Привязать устройство»."
    }
  }

  // Keyed on the URI, so it runs again only when the caller passes a different value. The callback
  // tells the caller the URI has been applied.
  LaunchedEffect(pendingEnrollUri) {
    val raw = pendingEnrollUri
    if (raw != null) {
      applyQrRaw(raw)
      onPendingEnrollConsumed()
    }
  }

  val scanLauncher = rememberLauncherForActivityResult(
    contract = ActivityResultContracts.StartActivityForResult()
  ) { result ->
    val raw = result.data?.getStringExtra("qr_raw").orEmpty()
    if (raw.isNotEmpty()) applyQrRaw(raw)
  }

  ScreenScaffold(
    title = "Привязка устройства",
    subtitle = "Без привязки Диск недоступен. Пароль аккаунта не требуется."
  ) {
    SectionCard {
      Text("Ключ или QR", style = MaterialTheme.typography.titleMedium)
      SoftLabel(
        "Один раз по ключу из веб-кабинета или QR. После привязки откроется приложение."
      )
      OutlinedTextField(
        value = enrollmentKey,
        onValueChange = { enrollmentKey = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
        label = { Text("Ключ привязки") },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation()
      )
      if (challengeId != null) {
        OutlinedTextField(
          value = mfaCode,
          onValueChange = { mfaCode = it },
          modifier = Modifier.fillMaxWidth(),
          enabled = !busy,
          label = { Text("Код 2FA") },
          singleLine = true
        )
      }
      SoftLabel(message, minLines = 4)

      SecondaryAction(
        "Сканировать QR",
        enabled = !busy,
        onClick = {
          scanLauncher.launch(Intent(ctx, QrScanActivity::class.java))
        }
      )

      // Only the key is checked for blankness, so in the 2FA step the button is enabled even with
      // an empty code.
      PrimaryAction(
        if (challengeId != null) "Подтвердить 2FA" else "Привязать устройство",
        enabled = !busy && enrollmentKey.isNotBlank(),
        onClick = {
          busy = true
          scope.launch {
            try {
              // The network call runs on the IO dispatcher; the result returns on the composition
              // scope, where state and toasts are updated.
              val result = withContext(Dispatchers.IO) {
                if (challengeId != null) {
                  DeviceEnrollClient.enroll(
                    securePrefs,
                    ctx,
                    enrollmentKey,
                    mfaCode,
                    challengeId
                  )
                } else {
                  DeviceEnrollClient.enroll(securePrefs, ctx, enrollmentKey)
                }
              }
              // Only this status keeps the screen open; every other status that returns without an
              // exception counts as success.
              if (result.status == "mfa_required") {
                // If the reply carries no challengeId, the screen stays in the first step and
                // shows only the message.
                challengeId = result.challengeId
                message = result.message ?: "Требуется 2FA"
              } else {
                challengeId = null
                enrollmentKey = ""
                mfaCode = ""
                Toast.makeText(ctx, "Привязка успешна", Toast.LENGTH_SHORT).show()
                // Sync is scheduled and started before onEnrolled moves the user away from this
                // screen.
                SyncScheduler.ensureScheduled(ctx)
                SyncScheduler.kickNow(ctx)
                onEnrolled()
              }
            } catch (e: Exception) {
              // challengeId and the inputs are left as they are, so the same step can be retried.
              Toast.makeText(ctx, e.message ?: "Ошибка", Toast.LENGTH_LONG).show()
            } finally {
              busy = false
            }
          }
        }
      )
    }
  }
}
