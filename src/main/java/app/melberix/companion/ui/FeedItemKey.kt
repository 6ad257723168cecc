/*
 * Turns a per-food key function into an index-based one by applying it to items[index].
 */
package app.melberix.companion.ui

import app.melberix.companion.Food

internal class FeedItemKey(
    private val key: (Food) -> Any,
    private val items: List<Food>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
