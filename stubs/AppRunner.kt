/*
 * Starts the app as its host would, under Robolectric: grants the Bluetooth permissions, turns
 * Bluetooth on, puts the stand-in card (StandInCard) in range, plugged in, points the update_url
 * preference at the stand-in update feed (UpdateFeed), then creates MainActivity and prints what
 * the screen shows. Each text in -Dtaps (comma-separated) is then tapped in turn, the screen
 * printed after each, with any activity that the app started. Not a test: README's start command
 * runs it.
 */
package app.melberix.companion.stubs

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import app.melberix.companion.MainActivity
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part: the Bluetooth permissions granted and the adapter on. */
fun hostReady() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.ACCESS_FINE_LOCATION,
    )
    shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
}

/** Lets the app's virtual time run on, then waits for the screen to settle. */
fun ComposeTestRule.pass(seconds: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    waitForIdle()
}

/** The texts on screen, one a line: [tappable] ones in brackets, switches (on)/(off), choices (x)/( ). */
fun ComposeTestRule.screen(): String = buildString {
    fun walk(node: SemanticsNode) {
        val c = node.config
        val mark = c.getOrNull(SemanticsProperties.ToggleableState)?.let { if (it == ToggleableState.On) "(on)" else "(off)" }
            ?: c.getOrNull(SemanticsProperties.Selected)?.let { if (it) "(x)" else "( )" }
        val text = c.getOrNull(SemanticsProperties.EditableText)?.text
            ?: c.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
        val line = listOfNotNull(mark, text?.let { if (SemanticsActions.OnClick in c) "[$it]" else it }).joinToString(" ")
        if (line.isNotEmpty()) appendLine(line + if (SemanticsProperties.Disabled in c) " (disabled)" else "")
        node.children.forEach(::walk)
    }
    onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::walk)
}

@RunWith(RobolectricTestRunner::class)
class AppRunner {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun run() = UpdateFeed().use { feed ->
        RuntimeEnvironment.getApplication().getSharedPreferences("mimi", Context.MODE_PRIVATE).edit()
            .putString("update_url", feed.url("update.json")).apply()
        hostReady()
        StandInCard().bringInRange()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.pass(1)
            println("== started\n" + rule.screen())
            System.getProperty("taps", "").split(",").filter { it.isNotBlank() }.forEach { tap ->
                val node = rule.onAllNodes(hasText(tap)).onFirst()
                // Texts below the fold of a scrolling screen are scrolled to first.
                runCatching { node.performScrollTo() }
                node.performClick()
                // Downloads run on real threads, in real time.
                Thread.sleep(500)
                rule.pass(5)
                println("== after tapping \"$tap\"\n" + rule.screen())
                shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { println("== started $it, data ${it.data}") }
            }
        }
    }
}
