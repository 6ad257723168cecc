/*
 * Turns a per-food span function into an index-based one by looking up items[index]. It then calls
 * the span lambda with the grid's span scope as its receiver.
 */
package app.melberix.companion.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import app.melberix.companion.Food

internal class FeedItemSpan(
    private val span: LazyGridItemSpanScope.(Food) -> GridItemSpan,
    private val items: List<Food>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // Passing scope as the receiver lets the span lambda read grid values such as maxLineSpan.
        return span(scope, items[index])
    }
}
