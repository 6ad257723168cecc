/*
 * Gives a readable description for each animation scene key, such as the scene value reported in
 * MimiStatus.
 */
package app.melberix.companion

/**
 * A scene key not listed here has no entry, so a lookup returns null and the caller must supply
 * its own fallback text.
 */
val SCENE_LABELS = mapOf(
    "idle" to "Sitting and doing nothing",
    "sleep" to "Sleeping under a blanket",
    "rain" to "Watching rain",
    "tea" to "Drinking tea",
    "bowl" to "Eating from a bowl",
    "stretch" to "Stretching",
    "read" to "Reading a book",
    "sweep" to "Sweeping the floor",
    "water" to "Watering houseplants",
    "brush" to "Brushing its disguise",
    "nap" to "Taking a nap",
    "draw" to "Drawing a picture",
    "laundry" to "Doing laundry",
    "mend" to "Repairing its disguise",
    "plush" to "Cuddling a Pikachu plushie",
    "window" to "Looking out a window",
    "berries" to "Eating berries",
    "coffee" to "Making coffee",
    "knit" to "Knitting a scarf",
    "tail" to "Brushing its wooden tail",
    "cook" to "Cooking a meal",
    "tidy" to "Tidying its room",
    "sunset" to "Watching the sunset",
    "cozy" to "Cozy mode",
)
