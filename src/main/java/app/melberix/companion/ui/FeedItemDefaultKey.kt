/*
 * A function that returns null as the key for any item.
 */
package app.melberix.companion.ui

internal object FeedItemDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
