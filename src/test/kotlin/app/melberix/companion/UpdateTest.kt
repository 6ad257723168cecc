/*
 * Checks the update banner against an UpdateFeed. A newer version is offered, and its APK is
 * downloaded and handed to the installer. A feed with the same version code or broken JSON shows
 * nothing. The check and the download run on IO threads, so the tests wait in real time rather
 * than only advancing the looper.
 */
package app.melberix.companion

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.melberix.companion.stubs.UpdateFeed
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTest() {
    /**
     * Fetches matching nodes instead of asserting, so a missing text returns false rather than
     * failing the test.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test fun aNewerVersionIsOfferedAndItsApkHandedToTheInstaller() {
        start(updateUrl = feed.url("update.json"))
        rule.waitUntil(5_000) { shown("Version 1.4 is available.") }
        rule.onNodeWithText("Update").performClick()
        var started: Intent? = null
        // Polls for up to five seconds while the download runs and keeps the first activity that
        // was started.
        rule.waitUntil(5_000) { shadowOf(app).nextStartedActivity?.also { started = it } != null }

        val intent = started!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The file provider's "updates" path is the cache folder that the APK was downloaded into.
        assertEquals("content://app.melberix.companion.files/updates/update.apk", intent.data.toString())
        // The cached file must hold exactly the bytes of the APK file in the feed folder.
        assertArrayEquals(File("stubs/feed/mimi-1.4.apk").readBytes(), File(app.cacheDir, "updates/update.apk").readBytes())
    }

    @Test fun noBannerForTheSameVersionOrABrokenFeed() {
        val folder = Files.createTempDirectory("feed").toFile()
        File(folder, "same.json").writeText("""{"version_code": 3, "version_name": "1.3", "apk_url": "a.apk"}""")
        File(folder, "broken.json").writeText("""{"version_code": """)
        UpdateFeed(folder).use { local ->
            for (name in listOf("same.json", "broken.json")) {
                start(updateUrl = local.url(name))
                // The feed is read off the main looper, so a real second passes before checking
                // that no Update button appeared.
                Thread.sleep(1_000)
                rule.waitForIdle()
                assertFalse(shown("Update"))
                rule.onNodeWithText("Let's find Mimikyu's card.").assertExists()
            }
        }
    }
}
