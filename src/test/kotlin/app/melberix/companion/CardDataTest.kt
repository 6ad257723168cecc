/*
 * Plain JUnit tests, with no card, for the values MimiStatus derives from the card's status JSON
 * and for how MimiSettings is written and read.
 */
package app.melberix.companion

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that MimiStatus and MimiSettings derive from the card's JSON. */
class CardDataTest {
    private fun status(json: String) = MimiStatus.parse(json)

    /**
     * Level 3 covers 15 points starting at 12, so friendship 20 is 8 of 15 in with 7 to go. Both
     * 29403 and 1,000,000 report level 100, full progress and 0 points to go.
     */
    @Test fun levelProgressAndPointsFollowFriendshipUpTo100() {
        assertEquals(1, status("""{"friendship": 2}""").level)
        assertEquals(2, status("""{"friendship": 3}""").level)
        val twenty = status("""{"friendship": 20}""")
        assertEquals(3, twenty.level)
        assertEquals(8f / 15, twenty.levelProgress, 0.001f)
        assertEquals(7, twenty.toNextLevel)
        for (top in listOf(29403L, 1_000_000L)) {
            val st = status("""{"friendship": $top}""")
            assertEquals(100, st.level)
            assertEquals(1f, st.levelProgress)
            assertEquals(0, st.toNextLevel)
        }
    }

    /**
     * A missing bat_v reads as 0 %, as 3.30 V does. 3.50 V gives 5, 3.725 V gives 32 and 4.35 V
     * gives 100.
     */
    @Test fun batteryFollowsTheVoltageCurve() {
        assertEquals(0, status("{}").batteryPercent)
        assertEquals(0, status("""{"bat_v": 3.30}""").batteryPercent)
        assertEquals(5, status("""{"bat_v": 3.50}""").batteryPercent)
        assertEquals(32, status("""{"bat_v": 3.725}""").batteryPercent)
        assertEquals(100, status("""{"bat_v": 4.35}""").batteryPercent)
    }

    /**
     * met 0 means no known meeting, and a meeting after now also counts as none. The meeting day
     * itself is day 1, and 86400 seconds later (1000 to 87400) is day 2.
     */
    @Test fun daysTogetherCountTheFirstDayAndNeedAKnownMeeting() {
        assertEquals(0, status("""{"met": 0, "now": 1000}""").daysTogether)
        assertEquals(0, status("""{"met": 2000, "now": 1000}""").daysTogether)
        assertEquals(1, status("""{"met": 1000, "now": 1000}""").daysTogether)
        assertEquals(2, status("""{"met": 1000, "now": 87400}""").daysTogether)
    }

    /**
     * An empty status names the card Mimikyu. The favourite is the food eaten most: tea with 5
     * beats apple with 2. A food id the app does not know, such as cake, gives none.
     */
    @Test fun missingKeysReadAsDefaultsAndTheFavouriteIsTheMostEatenKnownFood() {
        val empty = status("{}")
        assertEquals("Mimikyu", empty.displayName)
        assertFalse(empty.charging)
        assertNull(empty.favouriteFood)
        assertEquals("tea", status("""{"food": {"apple": 2, "tea": 5}}""").favouriteFood?.id)
        assertNull(status("""{"food": {"cake": 9}}""").favouriteFood)
    }

    /**
     * Booleans go out as 0 or 1 under snake_case keys and survive a round trip. Equal quiet start
     * and end mean quiet hours are off. Missing keys take defaults, mic 2 reads as true, and
     * malformed JSON throws JSONException.
     */
    @Test fun settingsTravelAsSnakeCaseJsonWithFlagsAsNumbersAndDefaults() {
        val s = MimiSettings(sound = false, brightness = 42, quietFrom = 600, quietTo = 600, screenOffMin = 5)
        val json = JSONObject(s.toJson())
        assertEquals(0, json.getInt("sound"))
        assertEquals(5, json.getInt("screen_off_min"))
        assertEquals(s, MimiSettings.parse(s.toJson()))
        assertFalse(s.quietOn)

        val defaults = MimiSettings.parse("""{"mic": 2}""")
        assertTrue(defaults.sound && defaults.mic && defaults.motion)
        assertEquals(80, defaults.brightness)
        assertFalse(defaults.sleepOn)
        assertEquals(0, defaults.screenOffMin)
        assertTrue(runCatching { MimiSettings.parse("{") }.exceptionOrNull() is JSONException)
    }
}
