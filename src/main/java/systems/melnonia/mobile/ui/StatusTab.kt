/*
 * Renders the logger's Status screen from a LoggerSession and the Ready session state. StatusTab
 * collects the setup, busy flag and read-error list from the session's flows. While no setup has
 * arrived it shows a waiting message. Once one has, it fills a lazy list with an optional error
 * banner and labeled groups of rows. The Inputs / outputs group is built by inputRows, which picks
 * the rows for the model's input kind and uses loopRows for current-loop readings. GroupLabel and
 * InfoRow draw the section headers and label/value rows.
 */
package systems.melnonia.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale
import systems.melnonia.mobile.device.Battery
import systems.melnonia.mobile.device.InputKind
import systems.melnonia.mobile.model.IoStatus
import systems.melnonia.mobile.model.LoopStatus
import systems.melnonia.mobile.session.LoggerSession
import systems.melnonia.mobile.session.SessionState

/**
 * The Status tab: a read-only picture of the logger's current setup and live readings in labeled
 * sections of divider rows, followed by the global controls.
 *
 * Every reading comes from [systems.melnonia.mobile.model.IoStatus] /
 * [systems.melnonia.mobile.model.LoggerSetup].
 */
@Composable
fun StatusTab(session: LoggerSession, state: SessionState.Ready) {
    // Each value recomposes the tab when its flow emits, and collection pauses while the lifecycle
    // is below STARTED.
    val setup by session.setup.collectAsStateWithLifecycle()
    val busy by session.busy.collectAsStateWithLifecycle()
    val errors by session.readErrors.collectAsStateWithLifecycle()
    // Copied into a local so the null check below can smart-cast it, which a delegated property
    // does not allow.
    val s = setup

    if (s == null) {
        // Still waiting on the first read. Say so rather than rendering a screen full of em-dashes.
        Column(
            Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Reading the logger setup…", style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(8.dp))
            Text(
                "Values appear here once the first read completes.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        // Returning here means the list below only ever runs with a non-null setup.
        return
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
    ) {
        // Banner for failed reads; shown only while the session reports read errors.
        if (errors.isNotEmpty()) {
            item {
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                    ),
                ) {
                    // Shows the count and only the last entry. For example, three failures read
                    // "(3 failed reads)" followed by the third message.
                    Text(
                        "Can't read the logger (${errors.size} failed reads): ${errors.last()}. Retrying…",
                        Modifier.padding(12.dp),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    )
                }
                Spacer(Modifier.height(4.dp))
            }
        }

        item { GroupLabel("Build") }
        item { InfoRow("Logger type", state.type.name) }
        item { DeviceTypeRow(state)(this) }
        item { SerialNumberRow(s)(this) }
        item { DeviceCodeRow(s)(this) }
        item { FirmwareRow(s)(this) }
        item { ApplicationRow(s)(this) }
        item { DescriptionRow(s)(this) }
        item { LocalIpRow(s)(this) }
        item { SignalStrengthRow(s)(this) }

        item { GroupLabel("Clock") }
        item { with(LoggerClockItem(s)) { Content() } }
        item { with(WakeupItem(s)) { Content() } }
        item { with(DatalogPeriodItem(s)) { Content() } }

        item { GroupLabel("Power") }
        item { with(SourceItem(s)) { Content() } }
        item { with(ConfiguredModeItem(s)) { Content() } }
        item { InfoRow("On battery", if (s.onBattery) "Yes" else "No") }
        // The voltage row, and with it the battery row, is added only for a non-null voltage. So
        // on battery with no voltage, neither row appears.
        s.io.voltage?.let { v ->
            item { InfoRow("Current voltage", "%.2f V".format(Locale.US, v)) }
            // The battery charge is only listed alongside a known voltage.
            if (s.onBattery) {
                // The percentage comes from Battery.percent using both the model type and the
                // voltage just read.
                item { InfoRow("Battery charge", "${Battery.percent(state.type, v)}%") }
            }
        }

        item { GroupLabel("Logging") }
        item { with(RecordsItem(s)) { Content() } }

        item { GroupLabel("Inputs / outputs") }
        // Adds its items straight into this list scope rather than inside one item, so each
        // reading is a separate list entry.
        inputRows(state.type.input, s.io)
        item { ControlRows(session, busy) }
    }
}

/** The input readings, shaped by the connected model's input kind. */
@Suppress("LongMethod")
private fun LazyListScope.inputRows(kind: InputKind, io: IoStatus) {
    // PULSE shows up to two pulse channels, and LOOP shows the loop plus the same two channels.
    // MODBUS shows only the loop. DUAL_LOOP shows two loops and a single pulse channel.
    when (kind) {
        InputKind.PULSE -> {
            for (p in 1..2) {
                // Each of the three lines picks the channel 1 or channel 2 field according to p.
                val count = if (p == 1) io.pulse1Count else io.pulse2Count
                val weight = if (p == 1) io.pulse1Weight else io.pulse2Weight
                val units = if (p == 1) io.pulse1Units else io.pulse2Units
                // A channel with a null count is skipped entirely, so its weight and units are
                // never shown.
                count ?: continue
                item {
                    // The value is the pulseReading result, or the raw count when that is null,
                    // followed by the units. With count 120, a null reading and null units, this
                    // gives "120 ", which trim turns into "120".
                    InfoRow(
                        "Pulse $p reading",
                        "${IoStatus.pulseReading(count, weight) ?: "$count"} ${units.orEmpty()}".trim(),
                    )
                }
            }
        }

        InputKind.LOOP -> {
            loopRows("Loop", io.loop)
            for (p in 1..2) {
                val count = if (p == 1) io.pulse1Count else io.pulse2Count
                val weight = if (p == 1) io.pulse1Weight else io.pulse2Weight
                val units = if (p == 1) io.pulse1Units else io.pulse2Units
                count ?: continue
                item {
                    InfoRow(
                        "Pulse $p reading",
                        "${IoStatus.pulseReading(count, weight) ?: "$count"} ${units.orEmpty()}".trim(),
                    )
                }
            }
        }

        InputKind.MODBUS -> {
            loopRows("Loop", io.loop)
        }

        InputKind.DUAL_LOOP -> {
            loopRows("Loop 1", io.loop1)
            loopRows("Loop 2", io.loop2)
            io.pulseCount?.let { count ->
                item {
                    InfoRow(
                        "Pulse reading",
                        "${IoStatus.pulseReading(count, io.pulseWeight) ?: "$count"} ${io.pulseUnits.orEmpty()}".trim(),
                    )
                }
            }
        }
    }
    // Digital input and output rows follow the kind-specific rows for every kind, each only when
    // non-null.
    if (io.input != null) item { InfoRow("Digital input", io.input) }
    if (io.output != null) item { InfoRow("Output", io.output) }
}

/**
 * A null loop adds no items. Locale.US keeps a dot as the decimal separator, so a current of 4.0
 * shows "4.00 mA".
 */
private fun LazyListScope.loopRows(label: String, loop: LoopStatus?) {
    val l = loop ?: return
    item { InfoRow("$label current", "%.2f mA".format(Locale.US, l.current)) }
    // Trim drops the trailing space when units are empty, so a reading of 12.5 with units "" shows
    // "12.500".
    item { InfoRow("$label reading", "%.3f %s".format(Locale.US, l.reading, l.units).trim()) }
    // The alarm row appears only for a non-empty alarm string. "HIGH" and "LOW" are mapped to
    // words, and any other text is shown as "None".
    if (l.alarm.isNotEmpty()) {
        item {
            InfoRow(
                "$label alarm",
                when (l.alarm) {
                    "HIGH" -> "High alarm"
                    "LOW" -> "Low alarm"
                    else -> "None" // anything else: no alarm
                },
            )
        }
    }
}

@Composable
fun GroupLabel(text: String) {
    // Headers are uppercased, so "Inputs / outputs" shows as "INPUTS / OUTPUTS".
    Text(
        text.uppercase(),
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
fun InfoRow(label: String, value: String, mono: Boolean = false) {
    // The label takes 45% of the width and the value 55%. Top alignment keeps a wrapped value
    // level with the label's first line.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            Modifier.weight(0.45f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // A blank or whitespace-only value shows the em-dash instead, so empty strings from
        // callers still fill the cell.
        Text(
            value.ifBlank { "—" }, // em-dash
            Modifier.weight(0.55f),
            style = MaterialTheme.typography.bodyLarge,
            fontFamily = if (mono) FontFamily.Monospace else null,
            textAlign = TextAlign.End,
        )
    }
    // The divider is part of InfoRow, so every row draws its own separator underneath.
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}
