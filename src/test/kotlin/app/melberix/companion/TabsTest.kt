/*
 * Drives each tab of a connected app against StandInCard and checks both the screen and what
 * reached the card. It covers Care's status texts, Journal's feeding lock, and Setup's writes,
 * refused writes, clock setting and forgetting. Switches and choices are found by position, so
 * their order on the Setup screen matters here.
 */
package app.melberix.companion

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import app.melberix.companion.stubs.pass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TabsTest : AppTest() {
    /** Setup's switches in order: sleep hours, sounds, silent hours, microphone, motion, clock. */
    private fun switch(index: Int) = rule.onAllNodes(isToggleable())[index]

    /**
     * The expected day count and progress come from the card's status, parsed as the app parses
     * it. A name typed with extra spaces ends up on the card trimmed and cut to its first 12
     * characters, "Pip the grea", and replaces Kiki on screen.
     */
    @Test fun careShowsTheCardsStatusAndRenamesIt() {
        connect()
        val st = MimiStatus.parse(card.status().toString())
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(st.levelProgress, 0f..1f))).assertExists()
        listOf(
            "Level 7", "27 points to level 8", "Together for ${st.daysTogether} days", "Battery 80 %, charging",
            "Drinking tea", "Favourite food: \uD83E\uDED0 Berries", "321", "31", "24h 00m", "Firmware 0.9.2",
        ).forEach { rule.onNodeWithText(it).assertExists() }

        rule.onNode(hasSetTextAction()).performTextReplacement("  Pip the great cat ")
        rule.onNodeWithText("Rename").performScrollTo().performClick()
        rule.pass(1)
        assertEquals("Pip the grea", card.status().getString("name"))
        rule.onNodeWithText("Kiki").assertDoesNotExist()
        rule.onAllNodes(hasText("Pip the grea")).onFirst().assertExists()
    }

    /**
     * Feeding raises the card's berries count to 6 and disables every food card, Brezel too, until
     * five more virtual seconds pass.
     */
    @Test fun feedingSendsTheFoodAndLocksEveryCardUntilItIsEaten() {
        connect()
        tab("Journal")
        rule.onNodeWithText("Berries").performClick()
        rule.pass(1)
        assertEquals(6, card.status().getJSONObject("food").getInt("berries"))
        rule.onNodeWithText("eaten 6\u00d7").assertExists()
        rule.onNodeWithText("Berries").assertIsNotEnabled()
        rule.onNodeWithText("Brezel").assertIsNotEnabled()
        rule.pass(5)
        rule.onNodeWithText("Brezel").assertIsEnabled()
    }

    /**
     * Choice 3 and the sleep-hours switch are written to the card. After a disconnect and
     * reconnect, they are shown again from what the card reports.
     */
    @Test fun setupChangesAreWrittenToTheCardAndReadBack() {
        connect()
        tab("Setup")
        rule.onAllNodes(isSelectable())[3].performClick() // 10 min
        switch(0).performScrollTo().performClick()
        rule.pass(1)
        val written = MimiSettings.parse(card.settings)
        assertEquals(10, written.screenOffMin)
        assertFalse(written.sleepOn)

        rule.onNodeWithText("Disconnect").performClick()
        rule.pass(1)
        rule.onNodeWithText("Connect").performClick()
        rule.pass(1)
        rule.onAllNodes(isSelectable())[3].assertIsSelected()
        switch(0).assertIsOff()
    }

    /**
     * While the card refuses writes, turning sounds off shows an error, the switch returns to on,
     * and the card keeps sound on.
     */
    @Test fun aWriteTheCardRefusesRollsBack() {
        connect()
        tab("Setup")
        card.refusing = true
        switch(1).performScrollTo().performClick()
        rule.pass(1)
        rule.onNodeWithText("Could not reach the card.").assertExists()
        switch(1).assertIsOn()
        assertTrue(MimiSettings.parse(card.settings).sound)
    }

    /**
     * With auto_time false, the card's clock is expected to start unset. The button then sets
     * time_ok on the card and shows its clock.
     */
    @Test fun setItNowSetsTheCardsClock() {
        prefs.edit().putBoolean("auto_time", false).apply()
        connect()
        tab("Setup")
        rule.onNodeWithText("The card's clock is not set.").assertExists()
        rule.onNodeWithText("Set it now from this phone").performScrollTo().performClick()
        rule.pass(1)
        assertTrue(card.status().getBoolean("time_ok"))
        rule.onNodeWithText("Clock set from the phone.").assertExists()
        rule.onNodeWithText("Card clock: ", substring = true).assertExists()
    }

    /**
     * Forgetting paired phones also removes the saved address and returns to the connect screen.
     */
    @Test fun forgettingDropsTheSavedCard() {
        connect()
        tab("Setup")
        rule.onNodeWithText("Forget all paired phones").performScrollTo().performClick()
        rule.pass(1)
        assertNull(prefs.getString("address", null))
        rule.onNodeWithText("Let's find Mimikyu's card.").assertExists()
    }
}
