/*
 * The Care tab: the card's portrait, name, level and progress, days together, battery, what it is
 * doing, its favourite food and counters, all derived from one MimiStatus, plus a field that
 * renames the card while the link is ready.
 */
package app.melberix.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.melberix.companion.MimiStatus
import app.melberix.companion.R
import app.melberix.companion.SCENE_LABELS

/**
 * Everything shown is read from st on each recomposition, and the name field is the only local
 * state. onAction gets the field's text exactly as typed when Rename is pressed. The field and the
 * button stay disabled while ready is false.
 */
@Composable
fun SummaryScreen(st: MimiStatus, ready: Boolean, onAction: (String) -> Unit) {
    Column(Modifier.verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
        SectionCard(st.displayName) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The portrait brightens as friendship raises the level.
                val portrait = when {
                    // The branches are tried in order. Level 20 and up picks the joyous portrait,
                    // 5 to 19 the happy one, and anything below 5 the normal one. Checking 5 first
                    // would hide the joyous case.
                    st.level >= 20 -> R.drawable.portrait_joyous
                    st.level >= 5 -> R.drawable.portrait_happy
                    else -> R.drawable.portrait_normal
                }
                PixelImage(portrait, 96.dp)
                Spacer(Modifier.width(16.dp))
                Column {
                    Text("Level ${st.level}", style = MaterialTheme.typography.titleMedium)
                    // The progress is passed as a lambda, so the bar reads st.levelProgress, a
                    // fraction in 0..1, when it draws.
                    LinearProgressIndicator(progress = { st.levelProgress }, modifier = Modifier.fillMaxWidth())
                    // Level 100 counts as the top and gets a fixed text instead of points toward
                    // level 101.
                    Text(
                        if (st.level >= 100) "Highest level" else "${st.toNextLevel} points to level ${st.level + 1}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text("Together for ${st.daysTogether} days", style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        SectionCard("Right now") {
            // A scene with no entry in SCENE_LABELS falls back to a generic line rather than
            // showing nothing.
            Text(SCENE_LABELS[st.scene] ?: "Up to something new", style = MaterialTheme.typography.bodyMedium)
            // The suffix is added only while charging: 80 and charging gives "Battery 80 %,
            // charging".
            Text(
                "Battery ${st.batteryPercent} %" + if (st.charging) ", charging" else "",
                style = MaterialTheme.typography.bodyMedium,
            )
            // A null favourite food reads as "none yet". Otherwise its emoji and label are joined
            // by a space.
            Text(
                "Favourite food: " + (st.favouriteFood?.let { "${it.emoji} ${it.label}" } ?: "none yet"),
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        SectionCard("Together") {
            listOf(
                "Taps" to st.taps, "Tickles" to st.tickles, "Pets" to st.pets, "Hugs" to st.hugs,
                "Cozy times" to st.cozy, "Motions" to st.motions, "Visits" to st.visits,
                "Meals" to st.meals, "Boots" to st.boots,
            ).forEach { (label, n) -> CountRow(label, "$n") }
            // Hours are not wrapped, while minutes are taken modulo 60 and padded to two digits.
            // 86400 seconds gives 24h 00m and 3725 gives 1h 02m.
            CountRow("Awake", "%dh %02dm".format(st.awakeSeconds / 3600, st.awakeSeconds / 60 % 60))
        }

        SectionCard("Name") {
            // Starts from the card's name and resets when the card reports a new one.
            var name by rememberSaveable(st.name) { mutableStateOf(st.name) }
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Name") },
                singleLine = true,
                enabled = ready,
                modifier = Modifier.fillMaxWidth(),
            )
            // Sends the field's current text. The field resets to the card's name only when
            // st.name changes.
            OutlinedButton(onClick = { onAction(name) }, enabled = ready) { Text("Rename") }
            Text(
                "Firmware ${st.firmware}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * The label takes all remaining width through its weight, which pushes the value to the row's end.
 */
@Composable
private fun CountRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}
