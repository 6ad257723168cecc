/*
 * The Journal tab: a grid with a card per food in Foods.all, built from the FeedItem* pieces, with
 * the view model's feeding state handed to every card.
 */
package app.melberix.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.melberix.companion.Foods
import app.melberix.companion.MimiStatus
import app.melberix.companion.MimiViewModel

@Composable
fun FeedScreen(vm: MimiViewModel, st: MimiStatus, ready: Boolean) {
    val feeding = vm.feeding.collectAsStateWithLifecycle()
    val foods = Foods.all
    val content = FeedItemContent(foods, ready, vm, feeding, st)
    LazyVerticalGrid(
        columns = GridCells.Adaptive(104.dp),
        contentPadding = PaddingValues(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        items(
            count = foods.size,
            key = FeedItemKey({ it.id }, foods),
            span = FeedItemSpan({ GridItemSpan(1) }, foods),
            contentType = FeedItemContentType(FeedItemDefaultContentType, foods),
            // Called through its own type: the Compose compiler gives the class no bridge for the
            // generic function interface that the grid would call.
            itemContent = { content(this, it) },
        )
    }
}
