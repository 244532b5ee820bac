/*
 * Draws storage usage as a ring, with a full faint circle underneath and a coloured arc on top
 * whose length is used bytes over quota. In compact mode the centre label is a percentage;
 * otherwise it is the formatted quota. When a quota is known, tapping the ring sets a remembered
 * flag that opens a dialog listing allocated, used and free space. quotaFillColor picks the arc
 * and label colour from the same fraction, QuotaDetailRow lays out each dialog line, and every
 * byte string comes from MeApiClient.formatBytesWhole.
 */
package ru.zenrovia.clouddrive.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.zenrovia.clouddrive.api.MeApiClient

@Composable
fun QuotaRing(
    usedBytes: Long,
    quotaBytes: Long,
    modifier: Modifier = Modifier,
    ringSize: Dp = 128.dp,
    compact: Boolean = false,
) {
    // Survives recomposition; set only by a ring click and cleared by either dialog dismissal
    // path.
    var showDetails by remember { mutableStateOf(false) }

    // A zero or negative quota yields 0 and avoids dividing by zero; otherwise the ratio is
    // clamped, so 12 GB used of 10 GB gives 1.0 and a full arc.
    val fraction =
        if (quotaBytes <= 0L) {
            0f
        } else {
            (usedBytes.toFloat() / quotaBytes.toFloat()).coerceIn(0f, 1f)
        }
    val used = fraction
    val fillColor = quotaFillColor(used)
    // Clamped so over-quota usage shows no negative free space, e.g. used 12 GB with quota 10 GB
    // gives 0.
    val freeBytes = (quotaBytes - usedBytes).coerceAtLeast(0)

    // Both indicators share this width so the arc sits exactly over the background circle.
    val strokeWidth = if (compact) 5.dp else 12.dp

    Column(
        modifier =
            if (compact) {
                modifier
            } else {
                modifier.fillMaxWidth()
            },
        verticalArrangement = Arrangement.spacedBy(if (compact) 0.dp else 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clicks are enabled only for a positive quota, which is the same condition that swaps the
        // labels away from the dash.
        Box(
            modifier = Modifier
                .size(ringSize)
                .clickable(enabled = quotaBytes > 0L) { showDetails = true },
            contentAlignment = Alignment.Center,
        ) {
            // Progress fixed at 1f draws a full circle as the visible track, because both
            // indicators set trackColor to transparent; it is emitted first so the usage arc
            // paints on top.
            CircularProgressIndicator(
                progress = { 1f },
                modifier = Modifier.size(ringSize),
                color = if (compact) {
                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                },
                strokeWidth = strokeWidth,
                trackColor = Color.Transparent,
                strokeCap = StrokeCap.Round,
            )
            // The arc covers the clamped fraction, starting where the indicator begins its sweep.
            CircularProgressIndicator(
                progress = { used },
                modifier = Modifier.size(ringSize),
                color = fillColor,
                strokeWidth = strokeWidth,
                trackColor = Color.Transparent,
                strokeCap = StrokeCap.Round,
            )
            if (compact) {
                // The percentage is truncated by toInt, so 0.999 shows 99% and 100% appears only
                // when the fraction reaches 1.
                Text(
                    text =
                        if (quotaBytes > 0L) {
                            "${(used * 100f).toInt()}%"
                        } else {
                            "—"
                        },
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                    color = fillColor,
                    textAlign = TextAlign.Center,
                )
            } else {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text =
                            if (quotaBytes > 0L) {
                                MeApiClient.formatBytesWhole(quotaBytes)
                            } else {
                                "—"
                            },
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        text = "на Диске",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        // The used-space hint appears only in full mode and only when tapping can actually open
        // the dialog.
        if (!compact && quotaBytes > 0L) {
            SoftLabel(
                text = "Занято ${MeApiClient.formatBytesWhole(usedBytes)} · нажмите для подробностей",
                maxLines = 2,
            )
        }
    }

    // The dialog sits outside the Column, so it takes no space in the layout and appears as a
    // separate window.
    if (showDetails) {
        AlertDialog(
            onDismissRequest = { showDetails = false },
            confirmButton = {
                TextButton(onClick = { showDetails = false }) { Text(text = "Понятно") }
            },
            title = { Text(text = "Место на Диске") },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    QuotaDetailRow(
                        label = "Выделено",
                        value = MeApiClient.formatBytesWhole(quotaBytes),
                    )
                    HorizontalDivider()
                    QuotaDetailRow(
                        label = "Занято",
                        value = MeApiClient.formatBytesWhole(usedBytes),
                    )
                    HorizontalDivider()
                    // Free space uses the clamped value, so a user over quota sees 0 here while
                    // Занято can exceed Выделено.
                    QuotaDetailRow(
                        label = "Свободно",
                        value = MeApiClient.formatBytesWhole(freeBytes),
                    )
                    SoftLabel(
                        text =
                            "Увеличить место можно за оплату — тарифы в разработке. Обратитесь к администратору.",
                        maxLines = 5,
                    )
                }
            },
        )
    }
}

@Composable
private fun QuotaDetailRow(
    label: String,
    value: String,
) {
    // SpaceBetween pins the label to the left and the bold value to the right edge of the dialog
    // width.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(text = label, style = MaterialTheme.typography.bodyMedium)
        Text(text = value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun quotaFillColor(fraction: Float): Color {
    val scheme = MaterialTheme.colorScheme
    // Thresholds are checked from the top, so 0.95 gives scheme.error, 0.75 gives the fixed colour
    // and 0.5 gives scheme.primary; exactly 0.9 and 0.7 fall into the higher band.
    return when {
        fraction >= 0.9f -> scheme.error
        fraction >= 0.7f -> Color(0xFFE6A817)
        else -> scheme.primary
    }
}
