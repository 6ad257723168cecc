package app.melberix.companion

// A selectable Mimi food. `animated` marks foods that have an animated preview;
// the others are shown by their emoji.
data class Food(val id: String, val label: String, val emoji: String, val animated: Boolean)
