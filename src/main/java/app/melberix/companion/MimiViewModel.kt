package app.melberix.companion

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.TimeZone
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds the connection and the card's state.
 */
class MimiViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Private preferences keep the paired card's address under "address" and the clock choice
     * under "auto_time", so both survive app restarts.
     */
    private val prefs = application.getSharedPreferences("mimi", Context.MODE_PRIVATE)
    val ble = BleClient(application)

    /**
     * Stays null until a status read parses, and is reset to null when the card is forgotten.
     */
    private val _status = MutableStateFlow<MimiStatus?>(null)
    val status: StateFlow<MimiStatus?> = _status

    private val _settings = MutableStateFlow<MimiSettings?>(null)
    val settings: StateFlow<MimiSettings?> = _settings

    /** One-shot messages the UI should show. */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    /** Whether the card's clock is set from the phone on connect. */
    private val _autoTime = MutableStateFlow(prefs.getBoolean("auto_time", true))
    val autoTime: StateFlow<Boolean> = _autoTime

    /** Id of the food being fed; while set, further feeds are ignored. */
    private val _feeding = MutableStateFlow<String?>(null)
    val feeding: StateFlow<String?> = _feeding

    /**
     * Reads the preference on every access, so it turns false as soon as forgetCard removes the
     * address.
     */
    val hasSavedCard: Boolean get() = prefs.getString("address", null) != null

    private var pollJob: Job? = null
    private var connectJob: Job? = null

    fun connect() {
        // Returns early while an attempt is running or the link is already Ready, so repeated taps
        // never start a second connection.
        if (connectJob?.isActive == true || ble.link.value == BleClient.Link.Ready) return
        connectJob = viewModelScope.launch {
            _message.value = null
            // The saved address may be null. On success the returned address is stored so later
            // connects reuse it, then hello, optional clock sync, a full refresh and polling run
            // in that order.
            ble.connect(prefs.getString("address", null))
                .onSuccess { address ->
                    prefs.edit().putString("address", address).apply()
                    ble.write(MimiUuids.COMMAND, "{\"op\":\"hello\"}")
                    if (_autoTime.value) syncTimeNow(quiet = true)
                    refresh()
                    startPolling()
                }
                .onFailure { _message.value = it.message }
        }
    }

    fun disconnect() {
        // Polling is cancelled first so its loop does not read from a link that is being closed.
        pollJob?.cancel()
        connectJob?.cancel()
        ble.disconnect()
    }

    /** Unpair this phone from its card. */
    fun forgetCard() {
        disconnect()
        prefs.edit().remove("address").apply()
        _status.value = null
        _settings.value = null
        _message.value =
            "Card forgotten. To pair again, plug the card in by USB, then connect."
    }

    fun clearMessage() { _message.value = null }

    private fun startPolling() {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            // The loop also ends by itself once the link leaves Ready, so a dropped connection
            // stops polling without a call to disconnect.
            while (isActive && ble.link.value == BleClient.Link.Ready) {
                // The wait comes before the read, because connect has just refreshed. A status
                // that fails to parse leaves the last good value in place.
                delay(4_000)
                ble.read(MimiUuids.STATUS)?.let { text ->
                    runCatching { _status.value = MimiStatus.parse(text) }
                }
            }
        }
    }

    suspend fun refresh() {
        ble.read(MimiUuids.STATUS)?.let { text ->
            runCatching { _status.value = MimiStatus.parse(text) }
        }
        ble.read(MimiUuids.SETTINGS)?.let { text ->
            runCatching { _settings.value = MimiSettings.parse(text) }
        }
    }

    /**
     * Applies a change locally right away, then writes it. If the write
     * fails, the previous settings are restored.
     */
    fun update(change: (MimiSettings) -> MimiSettings) {
        // With no settings read yet, the change is dropped and nothing is written.
        val before = _settings.value ?: return
        val after = change(before)
        _settings.value = after
        viewModelScope.launch {
            // Only a false result from write rolls back, and it restores the exact snapshot taken
            // before the change.
            if (!ble.write(MimiUuids.SETTINGS, after.toJson())) {
                _settings.value = before
                _message.value = "Could not reach the card."
            }
        }
    }

    fun setAutoTime(on: Boolean) {
        _autoTime.value = on
        prefs.edit().putBoolean("auto_time", on).apply()
        // Turning the option off writes nothing to the card, and turning it on syncs at once
        // without a message.
        if (on) viewModelScope.launch { syncTimeNow(quiet = true) }
    }

    fun syncTime() {
        viewModelScope.launch { syncTimeNow(quiet = false) }
    }

    /**
     * Hands the card the phone's wall time: the current time plus the zone
     * offset in force right now, in seconds.
     */
    private suspend fun syncTimeNow(quiet: Boolean) {
        val now = System.currentTimeMillis()
        // getOffset returns milliseconds, including daylight time at this instant. At UTC+2, now =
        // 1_000_000_000_000 gives (1_000_000_000_000 + 7_200_000) / 1000 = 1_000_007_200 seconds.
        val local = (now + TimeZone.getDefault().getOffset(now)) / 1000
        val ok = ble.write(MimiUuids.COMMAND, "{\"op\":\"time\",\"local\":$local}")
        if (!quiet) {
            _message.value = if (ok) "Clock set from the phone." else "Could not set the clock."
        }
        if (ok) {
            // Re-read the status so the new clock shows up.
            ble.read(MimiUuids.STATUS)?.let { text ->
                runCatching { _status.value = MimiStatus.parse(text) }
            }
        }
    }

    fun rename(name: String) {
        // "  Mimi the great cat " becomes "Mimi the gre", and an all-space name becomes empty.
        val clean = name.trim().take(12)
        viewModelScope.launch {
            // JSONObject escapes quotes in the name, which the hand-built command strings
            // elsewhere never need.
            val ok = ble.write(MimiUuids.COMMAND, JSONObject().put("op", "name").put("name", clean).toString())
            // The local copy changes only if a status was already loaded; a null status stays
            // null.
            if (ok) _status.value = _status.value?.copy(name = clean)
            else _message.value = "Could not rename. Is the card close by?"
        }
    }

    fun feed(food: Food) {
        // While a food id is set, every feed call returns here.
        if (_feeding.value != null) return
        viewModelScope.launch {
            _feeding.value = food.id
            val ok = ble.write(MimiUuids.COMMAND, """{"op":"feed","food":"${food.id}"}""")
            if (!ok) {
                _message.value = "Could not reach the card."
                _feeding.value = null
                return@launch
            }
            // Keep feeding locked for a few seconds after the command.
            ble.read(MimiUuids.STATUS)?.let { text ->
                runCatching { _status.value = MimiStatus.parse(text) }
            }
            // Together with the status read, this keeps the lock for at least five seconds before
            // another feed is accepted.
            delay(5_000)
            _feeding.value = null
        }
    }

    /**
     * Closes polling, any pending connect and the BLE link when the ViewModel is destroyed.
     */
    override fun onCleared() = disconnect()
}
