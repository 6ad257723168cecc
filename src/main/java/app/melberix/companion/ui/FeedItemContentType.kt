/*
 * Turns a per-food content type function into an index-based one, passing a null type through
 * unchanged.
 */
package app.melberix.companion.ui

import app.melberix.companion.Food

internal class FeedItemContentType(
    private val contentType: (Food) -> Any?,
    private val items: List<Food>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
