/*
 * Holds the fixed list of selectable foods, with the animated ones first, and looks a food up by
 * its id.
 */
package app.melberix.companion

// Canonical catalog of foods, in list order.
object Foods {
    val all: List<Food> = listOf(
        // animated
        Food("berries", "Berries", "🫐", true),
        Food("brezel", "Brezel", "🥨", true),
        Food("doner", "Döner", "🥙", true),
        Food("rice_bowl", "Rice bowl", "🍚", true),
        Food("tea", "Tea", "🍵", true),
        Food("coffee", "Coffee", "☕", true),
        Food("energy_drink", "Energy drink", "🥤", true),
        // emoji-only
        Food("apple", "Apple", "🍎", false),
        Food("cookie", "Cookie", "🍪", false),
        Food("ice_cream", "Ice cream", "🍦", false),
        Food("pizza", "Pizza", "🍕", false),
        Food("onigiri", "Onigiri", "🍙", false),
    )

    /**
     * Scans the list in order and returns the first exact id match, or null when no food has that
     * id.
     */
    fun byId(id: String): Food? = all.find { it.id == id }
}
