/*
 * Holds the device settings and converts them to and from a flat JSON object with snake_case keys
 * and 0/1 flags.
 */
package app.melberix.companion

import org.json.JSONObject

// Device settings snapshot, serialised to and from JSON.
data class MimiSettings(
    val sound: Boolean = true,
    val mic: Boolean = true,
    val motion: Boolean = true,
    val brightness: Int = 80,
    val quietFrom: Int = 1320,        // minutes after midnight
    val quietTo: Int = 420,
    val sleepFrom: Int = 1320,
    val sleepTo: Int = 420,
    val screenOffMin: Int = 0,
) {
    /**
     * A window whose start equals its end is disabled. The defaults of 1320 to 420 span 22:00 to
     * 07:00, across midnight.
     */
    val quietOn get() = quietFrom != quietTo
    val sleepOn get() = sleepFrom != sleepTo

    fun toJson(): String = JSONObject().apply {
        put("sound", if (sound) 1 else 0)
        put("mic", if (mic) 1 else 0)
        put("motion", if (motion) 1 else 0)
        put("brightness", brightness)
        put("quiet_from", quietFrom)
        put("quiet_to", quietTo)
        put("sleep_from", sleepFrom)
        put("sleep_to", sleepTo)
        put("screen_off_min", screenOffMin)
    }.toString()

    companion object {
        // When keys are missing, flags default to on and brightness to 80. Window and screen-off
        // keys default to 0, so absent times read as off. Any nonzero flag means true, and
        // malformed JSON throws JSONException.
        fun parse(json: String): MimiSettings = JSONObject(json).let {
            MimiSettings(
                sound = it.optInt("sound", 1) != 0,
                mic = it.optInt("mic", 1) != 0,
                motion = it.optInt("motion", 1) != 0,
                brightness = it.optInt("brightness", 80),
                quietFrom = it.optInt("quiet_from"),
                quietTo = it.optInt("quiet_to"),
                sleepFrom = it.optInt("sleep_from"),
                sleepTo = it.optInt("sleep_to"),
                screenOffMin = it.optInt("screen_off_min"),
            )
        }
    }
}
