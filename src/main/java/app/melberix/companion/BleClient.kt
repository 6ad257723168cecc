/*
 * Drives one BLE GATT link to a card. connect reuses a saved address or scans by service UUID,
 * then opens GATT, where the callback asks for a larger MTU and runs service discovery before
 * linkUp resolves; after that it bonds if the device is not yet bonded, and each stage is
 * published through link. The GATT callbacks run off the caller's coroutine and complete two
 * CompletableDeferreds: linkUp for opening, and pending for the single read or write in flight.
 * The suspending methods await these with timeouts. disconnect and the disconnect callback
 * complete both deferreds with failure values, so no waiter is left hanging.
 */
package app.melberix.companion

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.ParcelUuid

import androidx.core.content.ContextCompat

import java.util.UUID

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The phone's end of the Mimikyu link: scan → connect → negotiate a wide MTU → bond (first
 * time only) → read/write the characteristics. Everything runs off the calling coroutine using
 * suspending wrappers.
 *
 * One GATT connection at a time. Operations are serialised with a mutex.
 */
@SuppressLint("MissingPermission")
class BleClient(private val ctx: Context) {

    /** Where the link is, for the UI. */
    enum class Link { Off, Searching, Connecting, Pairing, Ready }

    /**
     * Only this class writes the state; observers get the read-only view below.
     */
    private val _link = MutableStateFlow(Link.Off)
    val link: StateFlow<Link> = _link

    /**
     * Held for a whole op call, so pending is never replaced while an earlier operation is still
     * awaiting its callback.
     */
    private val ops = Mutex()
    private var gatt: BluetoothGatt? = null

    // Deferreds waiting on async GATT callbacks.
    private var linkUp: CompletableDeferred<Boolean>? = null
    /**
     * Holds a status code with the returned bytes; -1 with null marks a dropped link, and retrying
     * treats that status as a failure it does not retry.
     */
    private var pending: CompletableDeferred<Pair<Int, ByteArray?>>? = null

    /**
     * Looked up again on every access, and is null when there is no BluetoothManager or adapter.
     */
    private val adapter: BluetoothAdapter?
        get() = ctx.getSystemService(BluetoothManager::class.java)?.adapter

    val bluetoothOn: Boolean get() = adapter?.isEnabled == true

    /** Make sure the card is connected and bonded. Returns the device address to remember. */
    suspend fun connect(saved: String?): Result<String> {
        val a = adapter ?: return Result.failure(Exception("This phone has no Bluetooth."))
        if (!a.isEnabled) return Result.failure(Exception("Bluetooth is off."))

        // Closes any earlier GATT and fails its waiters before a new link starts.
        disconnect()

        // 1. A device we paired with before needs no scanning.
        var device: BluetoothDevice? =
            saved?.let { a.getRemoteDevice(it) }

        // If a saved address does not open within openLink's 15 s, the code falls back to a scan,
        // so a stale address delays searching by up to that long.
        if (device == null || !openLink(device)) {
            _link.value = Link.Searching
            device = scan() ?: run {
                _link.value = Link.Off
                return Result.failure(Exception("Mimikyu not found. Is the card switched on and close by?"))
            }
            if (!openLink(device)) {
                _link.value = Link.Off
                return Result.failure(Exception("Could not connect. Try again closer to the card."))
            }
        }

        // 2. Bond, unless the device already is.
        if (device.bondState == BluetoothDevice.BOND_BONDED) {
            // A device that is already bonded skips pairing.
            _link.value = Link.Ready
            return Result.success(device.address)
        }
        _link.value = Link.Pairing
        // Can take up to 2 s plus 60 s.
        if (!bond(device)) {
            // Tears down the GATT link, which also sets the state back to Off.
            disconnect()
            return Result.failure(
                Exception("Pairing did not work. A new phone can only pair while the card is plugged in by USB (a computer works best)."),
            )
        }
        // The card may drop the link while pairing; the bond stands, so the link is opened again.
        if (gatt == null && !openLink(device)) {
            _link.value = Link.Off
            return Result.failure(Exception("Could not connect. Try again closer to the card."))
        }
        _link.value = Link.Ready
        return Result.success(device.address)
    }

    /**
     * Works with no link open, since every step is null-guarded. Completing the deferreds wakes
     * any openLink or op waiter with a failure value.
     */
    fun disconnect() {
        gatt?.disconnect()
        gatt?.close()
        gatt = null
        linkUp?.complete(false)
        pending?.complete(-1 to null)
        _link.value = Link.Off
    }

    // -- Reads and writes -------------------------------------------------------------

    suspend fun read(uuid: UUID): String? = retrying {
        // Gives null when there is no link or characteristic, or when the read did not start. A
        // successful read that carries no bytes becomes an empty array in retrying, so the result
        // is "" rather than null.
        op(uuid) { g, c ->
            g.readCharacteristic(c)
        }
    }?.let { String(it) }

    suspend fun write(uuid: UUID, json: String): Boolean {
        val bytes = json.toByteArray()
        // Every failure path in retrying yields null, so any non-null result means the write
        // succeeded.
        return retrying {
            op(uuid) { g, c ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On API 33 and later the call returns a status code, compared with SUCCESS to
                    // tell whether the write started. Older versions put the value on the
                    // characteristic itself and return a Boolean.
                    g.writeCharacteristic(c, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    run {
                        c.value = bytes
                        c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        g.writeCharacteristic(c)
                    }
                }
            }
        } != null
    }

    // -- GATT plumbing ----------------------------------------------------------------

    private suspend fun openLink(device: BluetoothDevice): Boolean {
        _link.value = Link.Connecting
        val ready = CompletableDeferred<Boolean>()
        // Set before connectGatt so that the callback always finds the deferred it must complete.
        linkUp = ready
        gatt = device.connectGatt(ctx, false, callback, BluetoothDevice.TRANSPORT_LE)
        // The 15 s covers the connection, the MTU exchange and service discovery. A timeout or a
        // false result closes the half-open GATT.
        val ok = withTimeoutOrNull(15_000) { ready.await() } == true
        if (!ok) {
            gatt?.close(); gatt = null
        }
        return ok
    }

    @SuppressLint("MissingPermission")
    private suspend fun scan(): BluetoothDevice? {
        // With no adapter or LE scanner there is no scan, and connect reports the card as not
        // found.
        val scanner = adapter?.bluetoothLeScanner ?: return null
        val found = CompletableDeferred<BluetoothDevice?>()
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // The first matching advertisement wins; later results have no effect because the
                // deferred is already complete.
                found.complete(result.device)
            }
            override fun onScanFailed(errorCode: Int) {
                found.complete(null)
            }
        }
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(MimiUuids.SERVICE)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(listOf(filter), settings, cb)
        // The scan is stopped whether a device was found, the scan failed, or 12 s passed.
        val result = withTimeoutOrNull(12_000) { found.await() }
        scanner.stopScan(cb)
        return result
    }

    @SuppressLint("MissingPermission")
    private suspend fun bond(device: BluetoothDevice): Boolean {
        val done = CompletableDeferred<Boolean>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                @Suppress("DEPRECATION")
                val dev: BluetoothDevice? = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                // Bond broadcasts arrive for every device, so those for other addresses are
                // ignored. BOND_BONDING matches neither branch, so the code keeps waiting.
                if (dev?.address != device.address) return
                when (i.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)) {
                    BluetoothDevice.BOND_BONDED -> done.complete(true)
                    BluetoothDevice.BOND_NONE -> done.complete(false)
                }
            }
        }
        // Registered before the state check and createBond so that no state change is missed.
        ContextCompat.registerReceiver(
            ctx, receiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED,
        )
        try {
            // Wait before looking at the bond state; start a bond only if there is none yet.
            delay(2_000)
            // A bond already in progress (neither bonded nor none) starts no second createBond;
            // the broadcast ends the wait.
            val state = device.bondState
            if (state == BluetoothDevice.BOND_BONDED) return true
            if (state == BluetoothDevice.BOND_NONE) device.createBond()
            // If no bonded or none state arrives within 60 s, the result is false.
            return withTimeoutOrNull(60_000) { done.await() } ?: false
        } finally {
            // Runs on success, timeout and cancellation alike, so the receiver is never left
            // registered.
            ctx.unregisterReceiver(receiver)
        }
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                // A connected state with a non-success status starts nothing, so openLink waits
                // until its timeout.
                BluetoothProfile.STATE_CONNECTED ->
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Ask for the wide MTU first; service discovery follows once it is set.
                        g.requestMtu(517)
                    }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // A dropped link fails both waiters. The gatt field is cleared only when it
                    // still refers to this connection, so a late disconnect from an older
                    // connection cannot clear a newer one.
                    linkUp?.complete(false)
                    pending?.complete(-1 to null)
                    g.close()
                    if (gatt == g) gatt = null
                    _link.value = Link.Off
                }
            }
        }

        // Discovery starts whatever MTU or status comes back, so a refused MTU still lets the link
        // finish opening.
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // True only if discovery succeeded and the card's service is present; otherwise
            // openLink fails.
            linkUp?.complete(status == BluetoothGatt.GATT_SUCCESS &&
                g.getService(MimiUuids.SERVICE) != null)
        }

        override fun onCharacteristicRead(
            g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int,
        ) {
            // The API 33 form of the callback hands over the value directly.
            pending?.complete(status to value)
        }
        @Deprecated("Android 12 and older")
        override fun onCharacteristicRead(
            g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int,
        ) {
            // Limited to versions below 33, where the value is taken from the characteristic;
            // newer versions use the overload above.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) pending?.complete(status to c.value)
        }
        override fun onCharacteristicWrite(
            g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int,
        ) {
            // Writes report only a status; retrying turns the null bytes into an empty array.
            pending?.complete(status to null)
        }
    }

    /** Run one GATT operation and wait for it to land. [start] returns false if it didn't begin. */
    private suspend fun op(
        uuid: UUID,
        start: (BluetoothGatt, BluetoothGattCharacteristic) -> Boolean,
    ): Pair<Int, ByteArray?>? = ops.withLock {
        // Missing link or characteristic returns null, which retrying does not retry.
        val g = gatt ?: return null
        val c = g.getService(MimiUuids.SERVICE)?.getCharacteristic(uuid) ?: return null
        val p = CompletableDeferred<Pair<Int, ByteArray?>>()
        // Installed before start, so a fast callback cannot arrive before the deferred exists.
        pending = p
        if (!start(g, c)) return null
        // Gives null after 6 s with no callback, and the mutex stays held until then.
        withTimeoutOrNull(6_000) { p.await() }
    }

    /**
     * Runs [block] up to four times. Authentication and encryption errors (5, 15 and 0x89)
     * are retried after 1.5 s; any other failure gives up at once.
     */
    private suspend fun retrying(block: suspend () -> Pair<Int, ByteArray?>?): ByteArray? {
        // The first three authentication or encryption failures each wait 1.5 s and try again; a
        // fourth returns null. At worst that is four operations plus 4.5 s of waiting.
        repeat(4) { attempt ->
            val r = block() ?: return null
            when (r.first) {
                BluetoothGatt.GATT_SUCCESS -> return r.second ?: ByteArray(0)
                BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION,
                BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION,
                0x89,
                -> if (attempt < 3) delay(1_500) else return null
                else -> return null
            }
        }
        return null
    }
}
