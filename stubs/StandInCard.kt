/*
 * Stand-in for the card, a Bluetooth LE device that can't be had here: a plain peripheral on
 * Robolectric's Bluetooth shadows, written from what the app sends and reads. In range, it
 * advertises MimiUuids.SERVICE and accepts the GATT link, the MTU request and service discovery.
 * While plugged in by USB it asks for pairing itself once linked; on battery it never pairs, so an
 * unpaired phone's bond fails. STATUS reads answer with JSON made from its state at the time of the
 * read, SETTINGS keeps what is written and answers reads with it, and COMMAND carries out hello,
 * time, name and feed on that state. Its starting state is stubs/card.json.
 */
package app.melberix.companion.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.melberix.companion.MimiUuids
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StandInCard(stateFile: File = File("stubs/card.json"), val address: String = "C0:FF:EE:4D:49:4D") {
    private val state = JSONObject(stateFile.readText())
    private val status: JSONObject = state.getJSONObject("status")
    var settings: String = state.getJSONObject("settings").toString()
    var pluggedIn = state.optBoolean("plugged_in")
    /** While set, the card refuses every write and keeps its state. */
    var refusing = false
    /** The phone's local time last handed over by "time", and the uptime it came at. */
    private var clockSetTo = 0L
    private var clockSetAt = -1L

    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(address)

    /** Advertises the card's service and accepts the next GATT links. */
    fun bringInRange() {
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, advertisement(), -50, 0))
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
    }

    /** The current status, as the card would answer a STATUS read. */
    fun status(): JSONObject = JSONObject(status.toString()).apply {
        val up = SystemClock.uptimeMillis()
        put("now", if (clockSetAt < 0) 0 else clockSetTo + (up - clockSetAt) / 1000)
        put("time_ok", clockSetAt >= 0)
        put("awake_s", status.optLong("awake_s") + up / 1000)
        put("charging", pluggedIn)
    }

    private fun accept(gatt: BluetoothGatt) {
        val service = BluetoothGattService(MimiUuids.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(Endpoint(MimiUuids.STATUS, { status().toString() }, {}))
        service.addCharacteristic(Endpoint(MimiUuids.SETTINGS, { settings }, { settings = it }))
        service.addCharacteristic(Endpoint(MimiUuids.COMMAND, { "" }, ::command))
        shadowOf(gatt).addDiscoverableService(service)
        // The link comes up a moment after connectGatt, as over the air.
        val main = Handler(Looper.getMainLooper())
        main.post { shadowOf(gatt).notifyConnection(address) }
        if (pluggedIn && device.bondState != BluetoothDevice.BOND_BONDED) main.postDelayed(::pair, 1_000)
    }

    private fun pair() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        app.sendBroadcast(
            Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED),
        )
    }

    private fun command(json: String) {
        val c = JSONObject(json)
        when (c.optString("op")) {
            "hello" -> count("visits")
            "time" -> { clockSetTo = c.getLong("local"); clockSetAt = SystemClock.uptimeMillis() }
            "name" -> status.put("name", c.getString("name"))
            "feed" -> {
                count("meals")
                val food = status.optJSONObject("food") ?: JSONObject().also { status.put("food", it) }
                val id = c.getString("food")
                food.put(id, food.optLong(id) + 1)
            }
        }
    }

    private fun count(key: String) { status.put(key, status.optLong(key) + 1) }

    /** Flags, then the complete list of 128-bit service UUIDs, least significant byte first. */
    private fun advertisement(): ScanRecord {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(MimiUuids.SERVICE.leastSignificantBits).putLong(MimiUuids.SERVICE.mostSignificantBits)
        return ScanRecord.parseFromBytes(byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid.array())
    }

    /** A characteristic whose reads and writes go to the card's state. */
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    private inner class Endpoint(
        uuid: UUID,
        private val read: () -> String,
        private val write: (String) -> Unit,
    ) : BluetoothGattCharacteristic(
        uuid,
        PROPERTY_READ or PROPERTY_WRITE,
        PERMISSION_READ_ENCRYPTED or PERMISSION_WRITE_ENCRYPTED,
    ) {
        override fun getValue(): ByteArray = read().toByteArray()
        override fun setValue(value: ByteArray?): Boolean {
            if (!refusing) write(String(value ?: ByteArray(0)))
            return true
        }
        // A refusing card takes no writes: the phone's write then fails to start.
        override fun getProperties(): Int = if (refusing) PROPERTY_READ else super.getProperties()
    }
}
