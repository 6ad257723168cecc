package app.melberix.companion

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import app.melberix.companion.stubs.StandInCard
import app.melberix.companion.stubs.UpdateFeed
import app.melberix.companion.stubs.hostReady
import app.melberix.companion.stubs.pass
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** MainActivity started as the runner starts it, with the stand-in card and update feed. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("mimi", Context.MODE_PRIVATE)
    val card = StandInCard()
    val feed = UpdateFeed()
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Robolectric gives each test a new Application, but lifecycle's AndroidViewModelFactory keeps
     * the first one in a static field and would hand it to the view model.
     */
    @Before fun forgetFirstApplication() {
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    @After fun stop() {
        scenario?.close()
        feed.close()
    }

    /** Starts the app; the card is put in range unless [inRange] is false. */
    fun start(inRange: Boolean = true, updateUrl: String = feed.url("missing.json")) {
        scenario?.close()
        prefs.edit().putString("update_url", updateUrl).apply()
        hostReady()
        if (inRange) card.bringInRange()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.pass(1)
    }

    /** Starts the app and connects to the card as a new phone would. */
    fun connect() {
        start()
        rule.onNodeWithText("Find the card").performClick()
        rule.pass(5)
    }

    fun tab(name: String) {
        rule.onNodeWithText(name).performClick()
        rule.waitForIdle()
    }
}
