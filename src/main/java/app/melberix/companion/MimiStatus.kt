/*
 * Holds one status snapshot from the companion, decoded from JSON, and derives display values from
 * it. parse reads every field with a default, so a missing key becomes zero, false or empty
 * instead of an error. level comes from friendship, and levelProgress and toNextLevel measure it
 * against pointsFor at that level and the next.
 */
package app.melberix.companion

import kotlin.math.floor
import kotlin.math.sqrt
import org.json.JSONObject

data class MimiStatus(
    val firmware: String,
    val name: String,
    val met: Long,
    val now: Long,
    val timeOk: Boolean,
    val friendship: Long,
    val boots: Long,
    val awakeSeconds: Long,
    val taps: Long,
    val tickles: Long,
    val pets: Long,
    val hugs: Long,
    val cozy: Long,
    val motions: Long,
    val visits: Long,
    val meals: Long,
    val food: Map<String, Long>,
    val batteryVolts: Double,
    val charging: Boolean,
    val scene: String,
    val clip: String,
    val dark: Boolean,
    val night: Boolean,
) {
    val displayName: String get() = name.ifBlank { "Mimikyu" }

    /**
     * This inverts pointsFor and caps the result at 100. For example, friendship 20 gives
     * floor(sqrt(6.67)) + 1 = 3, and 29403 or more reaches 100.
     */
    val level: Int get() = minOf(100, floor(sqrt(friendship / 3.0)).toInt() + 1)

    // Level n starts at 3 * (n - 1)^2 friendship points.
    private fun pointsFor(lv: Int): Long = 3L * (lv - 1) * (lv - 1)

    val levelProgress: Float
        get() {
            if (level >= 100) return 1f
            val lo = pointsFor(level)
            val hi = pointsFor(level + 1)
            // For friendship 20 at level 3, this gives (20 - 12) / (27 - 12) ≈ 0.53, clamped to
            // 0..1.
            return ((friendship - lo).toFloat() / (hi - lo)).coerceIn(0f, 1f)
        }

    val toNextLevel: Long get() = if (level >= 100) 0 else pointsFor(level + 1) - friendship

    val daysTogether: Long
        get() = if (met <= 0 || now < met) 0 else (now - met) / 86400 + 1

    // Linear interpolation over a voltage-to-percent curve.
    val batteryPercent: Int
        get() {
            val curve = listOf(3.30 to 0, 3.50 to 5, 3.60 to 10, 3.70 to 25, 3.75 to 40,
                3.80 to 52, 3.85 to 62, 3.90 to 72, 3.95 to 80, 4.00 to 86, 4.10 to 95, 4.20 to 100)
            // At or below 3.30 V the result is 0, including a missing bat_v, which is read as 0.0.
            if (batteryVolts <= curve.first().first) return 0
            for (i in 1 until curve.size) {
                val (v, p) = curve[i]
                val (pv, pp) = curve[i - 1]
                if (batteryVolts <= v) {
                    val f = (batteryVolts - pv) / (v - pv)
                    // For example, 3.725 V is halfway from 3.70 to 3.75, so 25 + 0.5 * 15 = 32.5,
                    // which is truncated to 32.
                    return (pp + f * (p - pp)).toInt()
                }
            }
            return 100
        }

    val favouriteFood: Food?
        get() = food.maxByOrNull { it.value }?.let { Foods.byId(it.key) }

    companion object {
        fun parse(json: String): MimiStatus {
            val o = JSONObject(json)
            val foodObj = o.optJSONObject("food")
            val food = buildMap<String, Long> {
                foodObj?.keys()?.forEach { k -> put(k, foodObj.optLong(k)) }
            }
            return MimiStatus(
                firmware = o.optString("fw"),
                name = o.optString("name"),
                met = o.optLong("met"),
                now = o.optLong("now"),
                timeOk = o.optBoolean("time_ok"),
                friendship = o.optLong("friendship"),
                boots = o.optLong("boots"),
                awakeSeconds = o.optLong("awake_s"),
                taps = o.optLong("taps"),
                tickles = o.optLong("tickles"),
                pets = o.optLong("pets"),
                hugs = o.optLong("hugs"),
                cozy = o.optLong("cozy"),
                motions = o.optLong("motions"),
                visits = o.optLong("visits"),
                meals = o.optLong("meals"),
                food = food,
                batteryVolts = o.optDouble("bat_v", 0.0),
                charging = o.optBoolean("charging"),
                scene = o.optString("scene"),
                clip = o.optString("clip"),
                dark = o.optBoolean("dark"),
                night = o.optBoolean("night"),
            )
        }
    }
}
