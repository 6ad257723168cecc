/*
 * Checks BleClient's read retries on a bonded StandInCard under Robolectric. After connecting, the
 * test puts its own GATT callback in front of the app's. That callback answers each read with a
 * scripted status, then passes it on to the app's callback, so every read meets chosen failures.
 * Three reads run in one coroutine on the main looper, and virtual time is advanced until they
 * finish.
 */
package app.melberix.companion

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Looper
import app.melberix.companion.stubs.StandInCard
import app.melberix.companion.stubs.hostReady
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleClientTest {
    @OptIn(ExperimentalCoroutinesApi::class)
    @Test fun readsRetryAuthenticationErrorsThreeTimesAndNothingElse() {
        hostReady()
        val card = StandInCard().apply { bringInRange() }
        shadowOf(card.device).setBondState(BluetoothDevice.BOND_BONDED)
        val ble = BleClient(RuntimeEnvironment.getApplication())
        // A read is answered with the next of these statuses, then with the card's own success.
        var statuses = listOf<Int>()
        var attempts = 0

        val results = CoroutineScope(Dispatchers.Main).async {
            ble.connect(null).getOrThrow()
            val gatt = shadowOf(card.device).bluetoothGatts.last()
            val app = shadowOf(gatt).gattCallback
            shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
                // attempts counts every read callback. Once the scripted list runs out, the card's
                // own status is passed through.
                override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
                    app.onCharacteristicRead(g, c, value, statuses.getOrElse(attempts++) { status })
            })
            suspend fun readAfter(vararg failures: Int): Pair<String?, Int> {
                statuses = failures.toList()
                attempts = 0
                return ble.read(MimiUuids.STATUS) to attempts
            }
            // Three failures then a success take four attempts. Four failures are given up after
            // the fourth attempt and yield null. GATT_FAILURE is not retried, so it takes one
            // attempt.
            listOf(readAfter(5, 15, 0x89), readAfter(5, 5, 5, 5), readAfter(BluetoothGatt.GATT_FAILURE))
        }
        // Thirty virtual seconds cover any retry delays. getCompleted throws if the reads have not
        // finished by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        val (recovered, exhausted, failed) = results.getCompleted()
        assertTrue(recovered.first!!.contains("\"name\":\"Kiki\""))
        assertEquals(4, recovered.second)
        assertEquals(null to 4, exhausted)
        assertNull(failed.first)
        assertEquals(1, failed.second)
    }
}
