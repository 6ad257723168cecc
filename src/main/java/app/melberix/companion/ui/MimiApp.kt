/*
 * Builds the companion app's Compose UI: a scaffold that shows either a connect screen or three
 * tabs, plus helpers that draw pixel art. MimiApp collects the link state, status and one-shot
 * message flows from the view model. Whether status is null alone decides between the connect
 * screen and the tabs. The tabs still get the link state, reduced to a ready flag. Both image
 * helpers draw without filtering. PixelImage scales freely to fit its box, while IdleSprite steps
 * through a sprite sheet on a timer at whole-number scales.
 */
package app.melberix.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.melberix.companion.BleClient
import app.melberix.companion.MimiStatus
import app.melberix.companion.MimiViewModel
import app.melberix.companion.R
import kotlinx.coroutines.delay

/**
 * Top-level shell. Shows the connect screen until status arrives, then the
 * tabbed app.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MimiApp(vm: MimiViewModel, onConnect: () -> Unit) {
    val link by vm.ble.link.collectAsStateWithLifecycle()
    val status by vm.status.collectAsStateWithLifecycle()
    val message by vm.message.collectAsStateWithLifecycle()
    // The selected tab is 0, 1 or 2, and rememberSaveable keeps the choice across configuration
    // changes.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val snack = remember { SnackbarHostState() }

    // Keyed on message, so a new message cancels this coroutine and starts a new one. clearMessage
    // runs only after showSnackbar returns, which happens once the snackbar is dismissed or times
    // out. If the message changes first, clearMessage for the old message never runs.
    LaunchedEffect(message) {
        message?.let { snack.showSnackbar(it); vm.clearMessage() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    TopBarTitle(status)
                },
                actions = {
                    TopBarActions(link, vm, onConnect)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                ),
            )
        },
        bottomBar = {
            if (status != null) NavigationBar {
                // The three items only set tab. The content block below maps 0 to Care, 1 to
                // Journal and any other value to Setup.
                NavigationBarItem(
                    selected = tab == 0,
                    onClick = { tab = 0 },
                    icon = { PixelImage(R.drawable.icon_heal, 22.dp) },
                    label = { Text("Care") },
                )
                NavigationBarItem(
                    selected = tab == 1,
                    onClick = { tab = 1 },
                    icon = { PixelImage(R.drawable.icon_journal, 22.dp) },
                    label = { Text("Journal") },
                )
                NavigationBarItem(
                    selected = tab == 2,
                    onClick = { tab = 2 },
                    icon = { PixelImage(R.drawable.icon_settings, 22.dp) },
                    label = { Text("Setup") },
                )
            }
        },
        snackbarHost = { SnackbarHost(snack) },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            UpdateBanner()
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // status is a delegated property and cannot be smart-cast, so it is copied to a
                // local that the non-null branch can pass on as non-null.
                val st = status
                if (st == null) {
                    ConnectScreen(link, vm.hasSavedCard, onConnect)
                } else {
                    // A status can exist while the link is not Ready, so each tab gets this flag
                    // as well as the status.
                    val ready = link == BleClient.Link.Ready
                    when (tab) {
                        // Setup is the else branch, so an out-of-range tab value still shows a
                        // screen.
                        0 -> SummaryScreen(st, ready, vm::rename)
                        1 -> FeedScreen(vm, st, ready)
                        else -> SettingsScreen(vm, st, ready)
                    }
                }
            }
        }
    }
}

// The card's name once a status is known, else the app's name.
@Composable
private fun TopBarTitle(status: MimiStatus?) {
    Text(status?.displayName ?: stringResource(R.string.app_name))
}

/**
 * Connect while the link is Off (the tabs stay after a link drops, so this is the way back), a
 * spinner while it is being set up, and Disconnect once it is Ready.
 */
@Composable
private fun TopBarActions(link: BleClient.Link, vm: MimiViewModel, onConnect: () -> Unit) {
    when (link) {
        BleClient.Link.Off -> TextButton(onClick = onConnect) { Text("Connect") }
        BleClient.Link.Ready -> TextButton(onClick = vm::disconnect) { Text("Disconnect") }
        else -> CircularProgressIndicator(Modifier.padding(horizontal = 16.dp).size(24.dp), strokeWidth = 3.dp)
    }
}

@Composable
private fun ConnectScreen(
    link: BleClient.Link,
    known: Boolean,
    onConnect: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        IdleSprite(160.dp)
        Spacer(Modifier.height(24.dp))
        Text(
            when (link) {
                // Off is the only state that depends on known. The other states show fixed text,
                // and Ready can appear here while the status is still null.
                BleClient.Link.Off -> if (known) "Mimikyu is waiting in its card." else "Let's find Mimikyu's card."
                BleClient.Link.Searching -> "Looking for the card…"
                BleClient.Link.Connecting -> "Saying hello…"
                BleClient.Link.Pairing -> "Pairing. Accept the request if your phone asks."
                BleClient.Link.Ready -> "Connected."
            },
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(16.dp))
        // The button is offered only when the link is Off. In every other state a spinner shows
        // while the link is being set up.
        if (link == BleClient.Link.Off) {
            Button(onClick = onConnect) {
                Text(if (known) "Connect" else "Find the card")
            }
        } else {
            CircularProgressIndicator()
        }
        // This USB pairing hint appears only when no saved card is known.
        if (!known) {
            Spacer(Modifier.height(24.dp))
            Text(
                "First time? Plug the card in by USB (a computer works best) and keep it close. It only pairs with a new phone while plugged in.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Draws a small pixel-art asset nearest-neighbor at the given on-screen size.
 * Scales uniformly, as large as fits.
 */
@Composable
fun PixelImage(resId: Int, sideLength: Dp, modifier: Modifier = Modifier) {
    val bitmap = ImageBitmap.imageResource(resId)
    Canvas(modifier.size(sideLength)) {
        // The scale is a Float taken from the tighter axis, so it need not be whole. For example,
        // a 16×8 bitmap in a 60×60 px canvas gets min(3.75, 7.5) = 3.75, giving a 60×30
        // destination.
        val scale = minOf(size.width / bitmap.width, size.height / bitmap.height)
        val dstW = (bitmap.width * scale).toInt()
        val dstH = (bitmap.height * scale).toInt()
        // The leftover space is split evenly, so the example above is drawn at y offset (60 − 30)
        // / 2 = 15.
        drawImage(
            bitmap,
            dstOffset = IntOffset(((size.width - dstW) / 2).toInt(), ((size.height - dstH) / 2).toInt()),
            dstSize = IntSize(dstW, dstH),
            filterQuality = FilterQuality.None,
        )
    }
}

/**
 * Mimikyu's idle animation for the connect screen, from a sprite sheet of
 * four 32×48 frames in a row. Drawn at the largest whole-number scale that
 * fits, bottom-aligned and nearest-neighbor, so it stays crisp.
 */
@Composable
fun IdleSprite(sideLength: Dp, modifier: Modifier = Modifier) {
    val FRAME_W = 32
    val FRAME_H = 48
    val FRAMES = 4
    val bitmap = ImageBitmap.imageResource(R.drawable.sprite_idle)
    // The frame index is read inside the Canvas draw block, so each change triggers a redraw of
    // the next frame.
    var frame by remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) {
        while (true) {
            // Delays are indexed by the current frame, so the array length must match FRAMES. The
            // first frame holds 667 ms and the other three 100 ms each, for a cycle of 967 ms. The
            // loop runs until the composable leaves composition and its coroutine is cancelled.
            delay(longArrayOf(667, 100, 100, 100)[frame])
            frame = (frame + 1) % FRAMES
        }
    }
    Canvas(modifier.size(sideLength)) {
        // Float division, then truncation to a whole scale. A 160×160 px canvas gives min(5, 3.33)
        // → 3. maxOf keeps the scale at least 1, so a canvas smaller than one frame still draws it
        // at 32×48, and the offsets go negative.
        val scale = maxOf(1, minOf(size.width / FRAME_W, size.height / FRAME_H).toInt())
        val dstW = FRAME_W * scale
        val dstH = FRAME_H * scale
        // For the 160 px example the frame is drawn at 96×144, at x (160 − 96) / 2 = 32 and y 160
        // − 144 = 16. The y offset puts the sprite's feet on the bottom edge.
        drawImage(
            bitmap,
            srcOffset = IntOffset(frame * FRAME_W, 0),
            srcSize = IntSize(FRAME_W, FRAME_H),
            dstOffset = IntOffset(((size.width - dstW) / 2).toInt(), (size.height - dstH).toInt()),
            dstSize = IntSize(dstW, dstH),
            filterQuality = FilterQuality.None,
        )
    }
}

/**
 * fillMaxWidth comes before padding, so the padding is taken inside the full width rather than
 * added outside it.
 */
fun Modifier.cardPadding() = this.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)

/** A titled card around a column of content. */
@Composable
fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.cardPadding()) {
        Column(Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            content()
        }
    }
}
