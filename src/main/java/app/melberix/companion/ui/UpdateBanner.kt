/*
 * Checks the app's update feed once and, when it names a newer version code than this build's,
 * shows a banner whose Update button downloads the APK into the folder that xml/file_paths shares
 * and hands it to the system installer. A feed that is older, equal, unreachable or malformed
 * shows nothing.
 */
package app.melberix.companion.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider

import app.melberix.companion.BuildConfig

import java.io.File
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The product's own feed; the "update_url" entry of the "mimi" preferences overrides it. */
const val UPDATE_URL = "https://updates.melberix.app/companion/update.json"

private class Update(val versionName: String, val apk: URL)

@Composable
fun UpdateBanner() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var update by remember { mutableStateOf<Update?>(null) }
    LaunchedEffect(Unit) {
        val feed = ctx.getSharedPreferences("mimi", Context.MODE_PRIVATE).getString("update_url", UPDATE_URL)
        update = withContext(Dispatchers.IO) { runCatching { checkUpdate(URL(feed)) }.getOrNull() }
    }
    val u = update ?: return
    Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Version ${u.versionName} is available.",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
            Button(onClick = { scope.launch { install(ctx, u.apk) } }) { Text("Update") }
        }
    }
}

/**
 * Reads the feed's snake_case JSON. The APK address may be relative to the feed's. Null when the
 * feed's version code is not above this build's.
 */
private fun checkUpdate(feed: URL): Update? {
    val o = JSONObject(feed.readText())
    if (o.getInt("version_code") <= BuildConfig.VERSION_CODE) return null
    return Update(o.getString("version_name"), URL(feed, o.getString("apk_url")))
}

/** A failed download starts nothing, and the banner stays for another try. */
private suspend fun install(ctx: Context, apk: URL) {
    val file = File(ctx.cacheDir, "updates/update.apk")
    val ok = withContext(Dispatchers.IO) {
        runCatching {
            file.parentFile!!.mkdirs()
            apk.openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        }.isSuccess
    }
    if (!ok) return
    val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
    ctx.startActivity(
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
    )
}
