/*
 * Draws the food card at one grid index, showing an emoji, a label and an eaten count; clicking it
 * calls the view model's feed with the food. The shared feeding state holds the id being fed,
 * or null when idle. While a feed is in progress, or when there is no connection, every card is
 * disabled. Only the card whose id matches the one being fed is highlighted and left undimmed.
 */
package app.melberix.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.melberix.companion.Food
import app.melberix.companion.MimiStatus
import app.melberix.companion.MimiViewModel

/**
 * Holds the whole list and reads one entry per call, so every index it is given must be within
 * items.
 */
internal class FeedItemContent(
    private val items: List<Food>,
    private val connected: Boolean,
    private val vm: MimiViewModel,
    private val feeding: State<String?>,
    private val status: MimiStatus,
) : @Composable (LazyGridItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyGridItemScope, i: Int) {
        val f = items[i]
        // Reading feeding.value during composition subscribes this card, so it recomposes when a
        // feed starts or ends.
        val busy = feeding.value
        // A card is enabled only when connected and no feed is in progress: if busy holds any id,
        // every card is disabled.
        val enabled = connected && busy == null
        // The click lambda is remembered per vm and food, so a new one is created only when either
        // of them changes.
        Card(
            onClick = remember(vm, f) {
                { vm.feed(f) }
            },
            // Cards that can't be fed right now are dimmed, except the one being fed
            modifier = Modifier.alpha(if (!enabled && busy != f.id) 0.6f else 1.0f),
            enabled = enabled,
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (busy == f.id) {
                    MaterialTheme.colorScheme.primaryContainer
                } else {
                    MaterialTheme.colorScheme.surfaceContainer
                },
                // The card being fed is disabled like the rest, so it keeps its highlight here too.
                disabledContainerColor = if (busy == f.id) {
                    MaterialTheme.colorScheme.primaryContainer
                } else {
                    MaterialTheme.colorScheme.surfaceContainer
                },
            ),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(f.emoji, fontSize = 36.sp)
                Spacer(Modifier.height(4.dp))
                Text(
                    f.label,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelLarge,
                )
                // A food with no entry in status.food counts as 0 eaten.
                val eaten = status.food[f.id] ?: 0L
                Text(
                    when {
                        eaten > 0L -> "eaten $eaten\u00d7"
                        // A food that has never been eaten and is not animated shows "new soon";
                        // an animated one shows a single space, so the line still takes up room.
                        !f.animated -> "new soon"
                        else -> " "
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
