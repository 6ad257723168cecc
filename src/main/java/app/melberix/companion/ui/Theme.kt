/*
 * Supplies the app's fixed color palette and wraps content in Material 3 theming. Two color
 * schemes are built from the shared named colors, and the wrapper chooses between them from the
 * system dark-mode setting.
 */
package app.melberix.companion.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Both schemes below use these public colors. Cloth is a container color in Light but the primary
 * color in Dark, so editing it changes both modes.
 */
val Cloth = Color(0xFFF3D46B)
val ClothLight = Color(0xFFFFF4C9)
val Wood = Color(0xFF7A5330)
val Ink = Color(0xFF2A2230)
val GhostPurple = Color(0xFF6E5A9E)
val FairyPink = Color(0xFFE58FB8)
val Heart = Color(0xFFE8627C)

/**
 * Color roles not passed here keep the lightColorScheme defaults.
 */
private val Light = lightColorScheme(
    primary = Wood,
    onPrimary = Color.White,
    primaryContainer = Cloth,
    onPrimaryContainer = Ink,
    secondary = GhostPurple,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE6DDF7),
    onSecondaryContainer = Ink,
    tertiary = FairyPink,
    background = Color(0xFFFFFBEE),
    onBackground = Ink,
    surface = Color(0xFFFFFBEE),
    onSurface = Ink,
    surfaceVariant = ClothLight,
    onSurfaceVariant = Color(0xFF5A4E3E),
    surfaceContainer = Color(0xFFFFF4D6),
)

// Dark mode keeps the Cloth/Ink character palette instead of dynamic colors.
private val Dark = darkColorScheme(
    primary = Cloth,
    onPrimary = Ink,
    primaryContainer = Color(0xFF5C4A1E),
    onPrimaryContainer = ClothLight,
    secondary = Color(0xFFBFAEF0),
    onSecondary = Ink,
    secondaryContainer = Color(0xFF3E3460),
    onSecondaryContainer = Color(0xFFE6DDF7),
    tertiary = FairyPink,
    background = Color(0xFF1C1820),
    onBackground = Color(0xFFF2ECE0),
    surface = Color(0xFF1C1820),
    onSurface = Color(0xFFF2ECE0),
    surfaceVariant = Color(0xFF2E2834),
    onSurfaceVariant = Color(0xFFD8CFC0),
    surfaceContainer = Color(0xFF26212B),
)

@Composable
fun MimiTheme(content: @Composable () -> Unit) {
    // The scheme is chosen from isSystemInDarkTheme on every recomposition. Only colors are
    // customized, so typography and shapes stay at their MaterialTheme defaults.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) Dark else Light,
        content = content,
    )
}
