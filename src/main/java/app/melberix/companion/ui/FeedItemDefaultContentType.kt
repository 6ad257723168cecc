/*
 * A function that returns null as the content type of any item.
 */
package app.melberix.companion.ui

internal object FeedItemDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
