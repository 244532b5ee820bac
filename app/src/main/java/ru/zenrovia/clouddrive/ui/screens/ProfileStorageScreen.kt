/*
 * Shows how much cloud storage the enrolled user uses: physical bytes, bytes without
 * deduplication, quota, a per-type breakdown with a donut chart, and the savings.
 * ProfileStorageScreen loads a StorageBreakdown through MeApiClient on the IO dispatcher when it
 * enters composition, and keeps breakdown, loading and error in remembered state. The scaffold
 * then picks one branch: error text, four cards built from the loaded data, or a progress bar. The
 * helper composables only read the StorageBreakdown passed to them. typeColor and formatBytes keep
 * colors and size strings consistent across the chart, legend and rows.
 */
package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.zenrovia.clouddrive.api.MeApiClient
import ru.zenrovia.clouddrive.api.StorageBreakdown
import ru.zenrovia.clouddrive.api.StorageBreakdownRow
import ru.zenrovia.clouddrive.security.SecurePrefs
import ru.zenrovia.clouddrive.ui.components.ScreenScaffold
import ru.zenrovia.clouddrive.ui.components.SecondaryAction
import ru.zenrovia.clouddrive.ui.components.SectionCard
import ru.zenrovia.clouddrive.ui.components.SoftLabel
import ru.zenrovia.clouddrive.ui.components.SectionCard

// Цвета по коду типа.
private val typeColors = mapOf(
    "image" to Color(0xFFF4A261), "video" to Color(0xFFE76F51), "audio" to Color(0xFF2A9D8F),
    "document" to Color(0xFF457B9D), "archive" to Color(0xFF8D99AE), "other" to Color(0xFF6C757D),
    "service" to Color(0xFF9B59B6),
)

/**
 * Unknown type codes fall back to the same grey as "other".
 */
private fun typeColor(type: String) = typeColors[type] ?: Color(0xFF6C757D)

/**
 * Uses binary units, each threshold 1024 times the previous one: 1536 gives "1.5 KB" and
 * 3221225472 gives "3.00 GB". format uses the default locale, so the decimal separator may be a
 * comma.
 */
private fun formatBytes(n: Long): String = when {
    n < 1024 -> "$n B"
    n < 1024 * 1024L -> "%.1f KB".format(n / 1024.0)
    n < 1024 * 1024L * 1024L -> "%.1f MB".format(n / (1024.0 * 1024.0))
    else -> "%.2f GB".format(n / (1024.0 * 1024.0 * 1024.0))
}

@Composable
fun ProfileStorageScreen(securePrefs: SecurePrefs, onBack: (() -> Unit)? = null) {
    // Coroutines in this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    var breakdown by remember { mutableStateOf<StorageBreakdown?>(null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    fun reload() {
        // Without enrollment the state stays untouched, so breakdown stays null and the progress
        // card remains shown.
        if (!securePrefs.isEnrolled) return
        loading = true
        scope.launch {
            try {
                // The network call runs off the main thread, and the result is assigned back on
                // the scope's dispatcher. error is cleared only after a successful load.
                breakdown = withContext(Dispatchers.IO) { loadBreakdown(securePrefs) }
                error = ""
            } catch (e: Exception) {
                // An exception without a message still produces non-blank text, so the error
                // branch is chosen.
                error = e.message ?: "Не удалось загрузить"
            } finally {
                // Resets loading after both success and failure.
                loading = false
            }
        }
    }

    // The Unit key runs this once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { reload() }

    ScreenScaffold(
        title = "Моё хранилище",
        subtitle = "Сколько занимают файлы в облаке и сколько бы заняли без дедупликации",
    ) {
        // The back button appears only when a callback is supplied.
        onBack?.let { SecondaryAction("Назад", onClick = it) }

        // A local copy lets the null check smart-cast, which a delegated var does not allow.
        val b = breakdown
        // An error hides any previously loaded breakdown until a later successful reload clears
        // it.
        if (error.isNotBlank()) {
            SectionCard { errorSection(error) }
        } else if (!loading && b != null) {
            SectionCard { breakdownSummary(b) }
            SectionCard { breakdownTypes(b) }
            SectionCard { breakdownSavings(b) }
            SectionCard { footerSection() }
        } else {
            // Covers both "loading" and "not loaded yet".
            SectionCard { emptySection() }
        }
    }
}

@Composable
private fun Kpi(label: String, value: String, color: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, style = MaterialTheme.typography.bodySmall)
        Text(value, color = color, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun DonutChart(values: List<Float>, colors: List<Color>, labels: List<String>) {
    // The floor of 1 avoids dividing by zero when every value is 0; all sweeps then become 0 and
    // nothing is drawn.
    val total = values.sum().coerceAtLeast(1f)
    // Sweep angles are proportional to the values: 300 and 100 give 270° and 90°.
    val segs = values.map { it / total * 360f }
    Canvas(modifier = Modifier.fillMaxWidth().height(180.dp).padding(vertical = 8.dp)) {
        val stroke = 36f
        // Sizes here are raw pixels, not dp. The ring's diameter leaves a 40 px margin, and the
        // drawing is centred by tl.
        val d = minOf(size.width, size.height) - 40f
        val tl = Offset((size.width - d) / 2, (size.height - d) / 2)
        // Starts at 12 o'clock, and arcs advance clockwise.
        var start = -90f
        segs.forEachIndexed { i, sw ->
            if (sw <= 0f) return@forEachIndexed
            // colors must be at least as long as values, since they are indexed by i.
            drawArc(colors[i], start, sw, false, topLeft = tl,
                size = Size(d, d), style = Stroke(width = stroke))
            start += sw
        }
    }
    Column(modifier = Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Skips the same entries as the chart. v.toLong() converts back from Float, so large byte
        // counts may be rounded.
        values.forEachIndexed { i, v ->
            if (v <= 0f) return@forEachIndexed
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(10.dp).background(colors[i], CircleShape))
                Text("${labels[i]} — ${formatBytes(v.toLong())}",
                    modifier = Modifier.padding(start = 8.dp), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun TypeRow(row: StorageBreakdownRow) {
    // The left side shows a colour dot, label and file count. The right side shows the physical
    // size and, when positive, the saved bytes.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).background(typeColor(row.type), CircleShape))
            Column(modifier = Modifier.padding(start = 8.dp)) {
                Text(row.label, style = MaterialTheme.typography.bodyMedium)
                Text("${row.fileCount} файлов", color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall)
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(formatBytes(row.physicalBytes), fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium)
            if (row.savedBytes > 0) Text("−${formatBytes(row.savedBytes)}", color = Color(0xFF2A9D8F),
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * This is a blocking call. reload runs it inside Dispatchers.IO.
 */
private fun loadBreakdown(securePrefs: SecurePrefs): StorageBreakdown = MeApiClient.fetchUserStorageBreakdown(securePrefs)

@Composable
private fun ColumnScope.errorSection(error: String) {
    Text(error, color = MaterialTheme.colorScheme.error)
}

/** Итог: сколько в облаке, сколько без дедупликации, квота; под ним диаграмма по типам. */
@Composable
private fun ColumnScope.breakdownSummary(b: StorageBreakdown) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
        Kpi("в облаке", formatBytes(b.physicalBytes), MaterialTheme.colorScheme.primary)
        Kpi("без дедупликации", formatBytes(b.logicalBytes), MaterialTheme.colorScheme.onSurface)
        Kpi("квота", formatBytes(b.quotaBytes), MaterialTheme.colorScheme.onSurface)
    }
    // All three lists are mapped from byType in the same order, so they line up by index as
    // DonutChart requires.
    DonutChart(
        values = b.byType.map { it.physicalBytes.toFloat() },
        colors = b.byType.map { typeColor(it.type) },
        labels = b.byType.map { it.label },
    )
}

@Composable
private fun ColumnScope.breakdownTypes(b: StorageBreakdown) {
    Text("По типам", style = MaterialTheme.typography.titleMedium)
    b.byType.forEach { TypeRow(it) }
}

@Composable
private fun ColumnScope.breakdownSavings(b: StorageBreakdown) {
    Text("Экономия", style = MaterialTheme.typography.titleMedium)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
        Kpi("сэкономлено", formatBytes(b.savedBytes), Color(0xFF2A9D8F))
        // savedPct is printed as given, with no scaling. "%%" produces a literal percent sign.
        Kpi("доля", "%.1f %%".format(b.savedPct), Color(0xFF2A9D8F))
    }
}

@Composable
private fun ColumnScope.footerSection() {
    SoftLabel("Одинаковые файлы хранятся в облаке один раз: квота считается по месту в облаке.")
}

@Composable
private fun ColumnScope.emptySection() {
    // Shows an indeterminate bar because no progress value is passed.
    LinearProgressIndicator(Modifier.fillMaxWidth())
}
