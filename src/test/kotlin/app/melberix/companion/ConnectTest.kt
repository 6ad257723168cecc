/*
 * Runs the whole app with StandInCard to check connecting: the first screen, finding and saving
 * the card, reconnecting from the top bar and on start, and the two failure messages. Each test
 * advances virtual time with pass so that scanning and pairing can finish.
 */
package app.melberix.companion

import android.bluetooth.BluetoothDevice
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.melberix.companion.stubs.pass
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ConnectTest : AppTest() {
    @Test fun opensOnTheConnectScreen() {
        start()
        rule.onNodeWithText("Let's find Mimikyu's card.").assertExists()
        rule.onNodeWithText("Find the card").assertExists()
    }

    /**
     * Before connecting, the top bar reads Mimi. After connecting, it shows the card's name, and
     * the card's address is saved under address.
     */
    @Test fun connectsKeepsTheCardAndConnectsAgainFromTheTopBar() {
        start()
        rule.onNodeWithText("Mimi").assertExists()
        rule.onNodeWithText("Find the card").performClick()
        rule.pass(5)
        rule.onNodeWithText("Journal").assertExists()
        // The top bar names the card instead of the app.
        rule.onNodeWithText("Mimi").assertDoesNotExist()
        rule.onAllNodes(hasText("Kiki"))[0].assertExists()
        assertEquals(card.address, prefs.getString("address", null))

        rule.onNodeWithText("Disconnect").performClick()
        rule.pass(1)
        rule.onNodeWithText("Connect").performClick()
        rule.pass(1)
        rule.onNodeWithText("Disconnect").assertExists()
        rule.onNodeWithText("Journal").assertExists()
    }

    /**
     * A saved address and a bonded device are enough to connect on start, without tapping Find the
     * card.
     */
    @Test fun aSavedCardReconnectsOnStart() {
        prefs.edit().putString("address", card.address).apply()
        shadowOf(card.device).setBondState(BluetoothDevice.BOND_BONDED)
        start()
        rule.pass(1)
        rule.onNodeWithText("Disconnect").assertExists()
        rule.onNodeWithText("Journal").assertExists()
    }

    /**
     * Thirteen virtual seconds pass before the not-found message is expected, and the search
     * button is offered again.
     */
    @Test fun noCardInRangeIsNotFound() {
        start(inRange = false)
        rule.onNodeWithText("Find the card").performClick()
        rule.pass(13)
        rule.onNodeWithText("Mimikyu not found. Is the card switched on and close by?").assertExists()
        rule.onNodeWithText("Find the card").assertExists()
    }

    /**
     * With the card unplugged, the pairing prompt appears, and after 60 more virtual seconds the
     * failure text follows. No address is saved.
     */
    @Test fun aCardOnBatteryDoesNotPairWithANewPhone() {
        card.pluggedIn = false
        start()
        rule.onNodeWithText("Find the card").performClick()
        rule.pass(5)
        rule.onNodeWithText("Pairing. Accept the request if your phone asks.").assertExists()
        rule.pass(60)
        rule.onNodeWithText(
            "Pairing did not work. A new phone can only pair while the card is plugged in by USB (a computer works best).",
        ).assertExists()
        assertEquals(null, prefs.getString("address", null))
    }
}
