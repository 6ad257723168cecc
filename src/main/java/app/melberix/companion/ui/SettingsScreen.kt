/*
 * Builds the card's settings screen from the view model's settings and status flows. Every control
 * writes a change by handing `vm.update` a function that copies the current settings with one or
 * two fields replaced. Until settings arrive, a default `MimiSettings` is drawn only for display,
 * and the card controls stay disabled. The sleep and silent time windows are held as minutes since
 * midnight, and a window whose start equals its end counts as off. The clock section formats the
 * card's own epoch time from the status.
 */
package app.melberix.companion.ui

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.melberix.companion.MimiSettings
import app.melberix.companion.MimiStatus
import app.melberix.companion.MimiViewModel

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

// Settings: brightness, screen timeout, the two time windows (couch sleep
// and silent hours), the per-feature switches, the card's clock and
// forgetting the paired phones.

private const val DEFAULT_FROM = 22 * 60 // 22:00
/**
 * 7 * 60 = 420, which is 07:00. Together with `DEFAULT_FROM` (1320) this is the window that
 * turning a switch on writes; since the two ends differ, the window is on.
 */
private const val DEFAULT_TO = 7 * 60

// The card's screen-off time in whole minutes, 0 meaning never, with each choice's label.
private val SCREEN_TIMEOUT_CHOICES = listOf(1 to "1 min", 2 to "2 min", 5 to "5 min", 10 to "10 min", 0 to "Never")

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(vm: MimiViewModel, s: MimiStatus, connected: Boolean) {
    // `settings` stays null until the card's values are known, so `cur` is only a placeholder for
    // drawing and `enabled` keeps every card control inert until then.
    val settings by vm.settings.collectAsStateWithLifecycle()
    val autoTime by vm.autoTime.collectAsStateWithLifecycle()
    val cur = settings ?: MimiSettings()
    val enabled = connected && settings != null

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(vertical = 8.dp),
    ) {
        SectionCard("Screen") {
            // The slider moves a local value so a drag does not send each step. Only
            // `onValueChangeFinished` writes to the card, truncating with `toInt`, so 47.8 is sent
            // as 47.
            var br by remember { mutableFloatStateOf(cur.brightness.toFloat()) }
            // Resyncs the local value whenever the card's brightness changes, for example after
            // settings load or are reloaded.
            LaunchedEffect(cur.brightness) { br = cur.brightness.toFloat() }
            Text("Brightness: ${br.toInt()} %", style = MaterialTheme.typography.bodyMedium)
            Slider(
                value = br,
                onValueChange = { br = it },
                valueRange = 5f..100f,
                enabled = enabled,
                onValueChangeFinished = {
                    vm.update { it.copy(brightness = br.toInt()) }
                },
            )
            Text(
                "Night brightness is about a fifth of this.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.padding(4.dp))
            Text("Screen sleeps after", style = MaterialTheme.typography.bodyMedium)
            // Each choice pairs a minutes value with its label. A button is selected only on an
            // exact match, so a value the card holds that is not in the list leaves every button
            // unselected.
            FlowRow { SCREEN_TIMEOUT_CHOICES.forEach { minChoice ->
                RadioButton(
                    selected = cur.screenOffMin == minChoice.first,
                    onClick = {
                        vm.update { it.copy(screenOffMin = minChoice.first) }
                    },
                    enabled = enabled,
                )
                Text(minChoice.second, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.width(8.dp))
            } }
            Text(
                "A touch or picking the card up wakes it again.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        SectionCard("Sleep hours") {
            HoursSetting(
                label = "Sleeps on the couch, screen dimmed",
                enabled = enabled,
                checked = cur.sleepOn,
                from = cur.sleepFrom,
                to = cur.sleepTo,
                onToggle = { on ->
                    vm.update {
                        // Turning the switch on writes the 22:00 to 07:00 default. Turning it off
                        // keeps the start and sets the end equal to it, giving the zero-length
                        // window that means off.
                        if (on) it.copy(sleepFrom = DEFAULT_FROM, sleepTo = DEFAULT_TO)
                        else it.copy(sleepTo = it.sleepFrom)
                    }
                },
                onChange = { from, to ->
                    vm.update { it.copy(sleepFrom = from, sleepTo = to) }
                },
            )
        }

        SectionCard("Sound and microphone") {
            ToggleRow("Sounds", cur.sound, enabled) { v ->
                vm.update { it.copy(sound = v) }
            }
            // Silent hours can be edited only while sounds are on. Switching sounds off greys this
            // row out but leaves the stored window as it was.
            HoursSetting(
                label = "Silent hours",
                enabled = enabled && cur.sound,
                checked = cur.quietOn,
                from = cur.quietFrom,
                to = cur.quietTo,
                onToggle = { on ->
                    vm.update {
                        // Same on and off rule as the sleep window, applied to the quiet fields.
                        if (on) it.copy(quietFrom = DEFAULT_FROM, quietTo = DEFAULT_TO)
                        else it.copy(quietTo = it.quietFrom)
                    }
                },
                onChange = { from, to ->
                    vm.update { it.copy(quietFrom = from, quietTo = to) }
                },
            )
            ToggleRow("Listens to claps and whistles (microphone)", cur.mic, enabled) { v ->
                vm.update { it.copy(mic = v) }
            }
            Text(
                "Sounds and microphone reactions come with a later firmware. " +
                    "These settings are saved on the card already.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        SectionCard("Motion sensor") {
            ToggleRow(
                "Reacts to shaking, tilting, rocking and being picked up",
                cur.motion,
                enabled,
            ) { v -> vm.update { it.copy(motion = v) } }
        }

        SectionCard("Date and time") {
            val fmt = DateTimeFormatter.ofPattern("EEE d MMM yyyy, HH:mm")
            // The time is shown only when the card reports it as valid and nonzero, so `now` = 0
            // gives the "not set" message. It is formatted at UTC, not in the phone's time zone.
            val clockText = if (s.timeOk && s.now > 0) {
                "Card clock: " +
                    Instant.ofEpochSecond(s.now)
                        .atOffset(ZoneOffset.UTC)
                        .format(fmt)
            } else {
                "The card's clock is not set."
            }
            Text(clockText, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.padding(4.dp))
            // Needs a connection only, not loaded settings, because setting the clock does not go
            // through `vm.update`.
            OutlinedButton(
                onClick = vm::syncTime,
                enabled = connected,
            ) { Text("Set it now from this phone") }
            // Always enabled, even offline, because the value comes from `vm.autoTime` and not
            // from the card's settings.
            ToggleRow("Set it every time the app connects", autoTime, true) { v ->
                vm.setAutoTime(v)
            }
        }

        SectionCard("This card") {
            Text(
                "Only paired phones can talk to the card. To pair a new phone, plug " +
                    "the card in by USB (a computer works best), then connect. On " +
                    "battery it never pairs with a new phone.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // This button has no `enabled` argument, so it can be pressed while disconnected. What
            // happens then is decided by `forgetCard`.
            TextButton(
                onClick = vm::forgetCard,
            ) { Text("Forget all paired phones") }
        }

        SectionCard("About") {
            Text("MimiYou, learning pet for card not toy.", style = MaterialTheme.typography.bodyMedium)
            Text(
                "The Thoth over the aperture doesn't answer sonar! It just watches and writes what it learns.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Spacer(Modifier.padding(8.dp))
    }
}

/**
 * Draws a label and a switch in one row. The label takes all the width left by `weight(1f)`, so
 * switches line up at the right edge whatever the label's length.
 */
@Composable
private fun ToggleRow(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(12.dp))
        Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)
    }
}

/**
 * A time window with an on/off switch and two time pickers. A zero-length
 * window (from == to) is off: turning the switch on sets a default window;
 * turning it off collapses it back to zero length. Picking the value of the
 * other end is ignored.
 */
@Composable
private fun HoursSetting(
    label: String,
    enabled: Boolean,
    checked: Boolean,
    from: Int,
    to: Int,
    onToggle: (Boolean) -> Unit,
    onChange: (Int, Int) -> Unit,
) {
    val context = LocalContext.current
    ToggleRow(label, checked, enabled, onToggle)
    // The pickers appear only while the window is on. An off window shows just the switch.
    if (checked) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A picked start equal to the current end is dropped, because it would make a
            // zero-length window that reads as off. With 22:00 to 07:00, picking 07:00 as the
            // start does nothing.
            OutlinedButton(
                onClick = {
                    pickTime(context, from) { new -> if (new != to) onChange(new, to) }
                },
                enabled = enabled,
            ) { Text(hhmm(from)) }
            Text("  to  ", style = MaterialTheme.typography.bodyMedium)
            // Mirror of the start guard: an end equal to the current start is ignored and
            // `onChange` is not called.
            OutlinedButton(
                onClick = {
                    pickTime(context, to) { new -> if (new != from) onChange(from, new) }
                },
                enabled = enabled,
            ) { Text(hhmm(to)) }
        }
    }
}

/**
 * Splits minutes into the dialog's hour and minute, so 1320 opens at 22:00, and joins the chosen
 * pair back as h * 60 + m. The callback runs only when the user confirms the dialog.
 */
private fun pickTime(context: Context, minutes: Int, onPicked: (Int) -> Unit) {
    TimePickerDialog(
        context,
        { _, h, m -> onPicked(h * 60 + m) },
        minutes / 60,
        minutes % 60,
        true, // 24-hour
    ).show()
}

/**
 * Zero-pads both parts, so 420 becomes "07:00" and 1320 becomes "22:00".
 */
private fun hhmm(m: Int): String = "%02d:%02d".format(m / 60, m % 60)
