/*
 * Hosts the Compose UI and only connects once runtime Bluetooth permissions are granted and the
 * adapter is on. Connect taps, the permission result and the enable-Bluetooth result all end in
 * vm.connect(). onStart reconnects silently and onStop disconnects.
 */
package app.melberix.companion

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import app.melberix.companion.ui.MimiApp
import app.melberix.companion.ui.MimiTheme

class MainActivity : ComponentActivity() {

    private val vm: MimiViewModel by viewModels()

    /**
     * On Android 12 (API 31, S) and later, the dedicated scan and connect permissions are
     * requested. Older versions need fine location instead.
     */
    private val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    else
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Registered as a property initializer, before the activity starts. connect() is retried only
     * if every permission was granted, so the adapter check still runs afterwards.
     */
    private val askPermissions: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted -> if (granted.values.all { it }) connect() }

    /**
     * The result code is ignored. The adapter state is read again, so the link is opened only if
     * Bluetooth really is on.
     */
    private val askBluetoothOn: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { if (vm.ble.bluetoothOn) vm.connect() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            MimiTheme {
                MimiApp(
                    vm = vm,
                    onConnect = ::connect,
                )
            }
        }
    }

    // Auto-reconnect on each foregrounding once a card has been saved.
    override fun onStart() {
        super.onStart()
        // Unlike connect(), this never prompts, so without permissions or with Bluetooth off,
        // foregrounding stays idle.
        if (vm.hasSavedCard && hasPermissions() && vm.ble.bluetoothOn) vm.connect()
    }

    // Leaving the activity drops the link, except across configuration changes.
    override fun onStop() {
        super.onStop()
        if (!isChangingConfigurations) vm.disconnect()
    }

    private fun hasPermissions() = permissions.all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    private fun connect() {
        when {
            // Permissions are checked before the adapter, because the Bluetooth enable request is
            // only made after permissions are granted.
            !hasPermissions() -> askPermissions.launch(permissions)
            !vm.ble.bluetoothOn ->
                askBluetoothOn.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            else -> vm.connect()
        }
    }
}
