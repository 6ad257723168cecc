package app.melberix.companion

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun opensOnTheConnectScreen() {
        rule.onNodeWithText("Let's find Mimikyu's card.").assertExists()
        rule.onNodeWithText("Find the card").assertExists()
    }
}
