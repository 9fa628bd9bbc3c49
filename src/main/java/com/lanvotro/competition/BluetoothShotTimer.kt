/*
 * Bridges a Bluetooth Low Energy shot timer to Compose UI state. scan fills a device list, connect
 * opens a GATT link, service discovery turns on notifications for the shot characteristic, and a
 * successful descriptor write sets ready so beginRun can arm a run. During a run, notifications
 * are parsed into shots and built into one string of times. Every Bluetooth callback is posted to
 * the main thread. There it is ignored unless its GATT object is still the current one and its
 * captured UUID still matches the live one from liveAuthority. The picker composable at the end
 * drives scanning, permission requests and device selection.
 */
package com.lanvotro.competition

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.ContextCompat
import com.lanvotro.competition.timer.Kst1000Shot
import com.lanvotro.competition.timer.Kst1000String
import java.util.Locale
import java.util.UUID
import kotlin.comparisons.compareBy
import kotlin.comparisons.thenByDescending
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * liveAuthority returns the UUID of the scorecard that is active now. Whenever it returns null,
 * authorized() fails, so scanning, connecting and arming a run are all refused.
 */
class BluetoothShotTimer(
    private val context: Context,
    private val liveAuthority: () -> UUID? = { null }
) {
    // Scan and GATT callbacks post here, so every write to the Compose state fields below happens
    // on the main thread.
    private val main = Handler(Looper.getMainLooper())
    // Can be null; scan and connect both go through manager?.adapter and report the missing
    // adapter as status.
    private val manager = context.getSystemService(BluetoothManager::class.java)
    private var scanner: BluetoothLeScanner? = null
    private var gatt: BluetoothGatt? = null

    // Opaque capture/binding for each asynchronous Bluetooth operation. The
    // device is still the physical timer boundary; this value is the logical
    // boundary that prevents its callbacks or connection from rebinding to a
    // different scorecard.
    private var connectionAuthority: UUID? = null
    // Set when a scan starts; scan results are dropped once the live authority no longer equals
    // it.
    private var scanAuthority: UUID? = null
    // Set by beginRun and cleared by stopRun; received() rejects every notification whose run
    // authority is missing or stale.
    private var runAuthority: UUID? = null

    // Live-shot GATT service, its shot characteristic and the client
    // configuration descriptor.
    private val SERVICE = UUID.fromString(Kst1000Shot.SERVICE)
    private val SHOTS = UUID.fromString(Kst1000Shot.CHARACTERISTIC)
    private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    // The string being built for the current run; it stays null until the first accepted shot with
    // index 1.
    private var string: Kst1000String? = null
    /** Stable per-session binding captured from the first valid shot frame. */
    private var stringId: Long? = null

    // Holds one entry per address, re-sorted after each scan result.
    val devices: SnapshotStateList<TimerDevice> = mutableStateListOf<TimerDevice>()
    // The setter is public so the picker can report a refused permission here.
    var status by mutableStateOf("Not connected")
    var connectedName by mutableStateOf<String?>(null)
        private set
    var ready by mutableStateOf(false)
        private set
    var scanning by mutableStateOf(false)
        private set
    var runActive by mutableStateOf(false)
        private set
    /** True after a received timer string is rejected. */
    var failedImport by mutableStateOf(false)
        private set
    /** Transport-derived imported times. */
    var receivedTimes by mutableStateOf<List<Double>>(emptyList())
        private set

    /** Request only the currently-needed runtime permission set. */
    fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            // Android 11 and lower only.
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    // True only when every permission in the current set is granted.
    fun hasPermission(): Boolean = requiredPermissions().all { permission ->
        ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED
    }

    @SuppressLint("MissingPermission")
    fun scan() {
        // Scanning requires a live scorecard authority.
        if (!authorized()) { status = "The active scorecard changed; reconnect."; return }
        if (!hasPermission()) { status = "Allow Nearby devices to find a shot timer"; return }
        val adapter = manager?.adapter
            ?: run { status = "Bluetooth is unavailable on this phone"; return }
        if (!adapter.isEnabled) { status = "Turn on Bluetooth, then scan again"; return }
        // Stopping first clears the scanning flag, so the same scanCallback is never registered
        // twice, and then the results from the previous scan are discarded.
        stopScan()
        devices.clear()
        // Captured only after every precondition has passed.
        scanAuthority = liveAuthority()
        scanner = adapter.bluetoothLeScanner
        val activeScanner = scanner ?: run {
            status = "Bluetooth Low Energy is unavailable"; return
        }
        // If startScan throws, scanning stays false and only the status changes.
        runCatching {
            activeScanner.startScan(scanCallback)
            scanning = true
            status = "Searching for Bluetooth shot timers…"
        }.onFailure { status = "Bluetooth scan could not start" }
    }

    @SuppressLint("MissingPermission")
    fun stopScan() {
        // The system call is made only while the flag is set, and any failure is ignored; the flag
        // is always cleared.
        if (scanning) runCatching { scanner?.stopScan(scanCallback) }
        scanning = false
    }

    @SuppressLint("MissingPermission")
    fun connect(device: TimerDevice) {
        if (!authorized()) {
            status = "The active scorecard changed; reconnect."
            return
        }
        if (!hasPermission()) { status = "Allow Nearby devices to connect"; return }
        // The match is case-insensitive: "kestrel 5700" passes, while "Pocket Pro" is rejected
        // before stopScan or disconnect, so an existing connection survives.
        if (!device.name.contains("KST", true) &&
            !device.name.contains("Kestrel", true)) {
            // Unsupported hardware must fail at selection, before an
            // authority is attached to an unverifiable connection.
            status = "${device.name}: live-shot import has not been verified on Android"; return
        }
        stopScan()
        // Ends any previous link and run before a new one is opened; the "Disconnected" status it
        // sets is overwritten just below.
        disconnect()
        // getRemoteDevice throws on a malformed address; runCatching turns that, or a missing
        // adapter, into the "no longer available" status.
        val remote = runCatching {
            manager?.adapter?.getRemoteDevice(device.address)
        }.getOrNull() ?: run {
            status = "Timer is no longer available. Scan again."; return
        }
        // Captured just before connectGatt; each GATT callback compares the live authority against
        // this value.
        connectionAuthority = liveAuthority()
        status = "Connecting to ${device.name}…"
        // autoConnect is false, so this is a direct connection attempt over the LE transport.
        gatt = remote.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        // gatt is set to null before close, so callbacks already posted for the old connection
        // fail their callbackGatt != gatt check.
        stopRun()
        ready = false
        connectedName = null
        val active = gatt
        gatt = null
        runCatching { active?.disconnect(); active?.close() }
        status = "Disconnected"
    }

    // Returns true only with a matching connection authority and a ready notification channel. It
    // then resets all per-run state, so each run starts with no times, no partial string and no
    // failure flag.
    fun beginRun(): Boolean {
        // Starting a run requires the authority captured when the timer
        // was connected.
        if (!authorized(connectionAuthority)) {
            status = "The active scorecard changed; reconnect."
            return false
        }
        runAuthority = liveAuthority()
        if (!ready) { status = "Connect a Bluetooth timer live-shot channel first"; return false }
        receivedTimes = emptyList()
        string = null
        stringId = null
        failedImport = false
        runActive = true
        status = "Bluetooth timer ready — run the timer; live shots will import"
        return true
    }

    // Leaves receivedTimes and failedImport as they are, so the UI can still show the last result;
    // callers clear the times where needed.
    fun stopRun() {
        runActive = false
        string = null
        stringId = null
        runAuthority = null
    }

    /** Handles a shot notification on the main thread. */
    private fun received(
        callbackGatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        data: ByteArray
    ) {
        // Callers pass a copy of the bytes because this runs later. The checks run in order: same
        // connection and an active run, then the characteristic UUID and the parent service UUID,
        // each compared as upper-case strings.
        main.post {
            if (callbackGatt != gatt || !runActive) return@post
            if (characteristic.uuid.toString().uppercase(Locale.ROOT) !=
                SHOTS.toString().uppercase(Locale.ROOT)) return@post
            val serviceUuid = characteristic.service?.uuid?.toString()?.uppercase(Locale.ROOT)
            if (serviceUuid != SERVICE.toString().uppercase(Locale.ROOT)) return@post

            // A notification that arrived under a different active board
            // must not alter the string currently being constructed under the
            // new board.
            val captured = runAuthority
            if (captured == null || !authorized(captured)) {
                // No run authority, or the captured scorecard has changed:
                // the callback stays connected and no shots are kept.
                receivedTimes = emptyList()
                stopRun()
                return@post
            }

            // A frame that fails to parse rejects the whole string, not just that shot.
            val shot = Kst1000Shot.parse(data) ?: run {
                failedImport = true
                stopRun()
                receivedTimes = emptyList()
                status = "Timer string rejected — invalid live-shot frame"
                return@post
            }
            val currentString = string
            // The first shot seen must have index 1: if shot 1 was missed and index 2 arrives
            // first, the run fails. receivedTimes is already empty here because beginRun cleared
            // it.
            if (currentString == null && shot.index != 1) {
                failedImport = true
                stopRun()
                status = "Timer string rejected — first shot is missing"
                return@post
            }
            // A different stringId in the middle of a run, such as 7 followed by 8, means a new
            // string began before this one could be used.
            if (currentString != null && stringId != shot.stringId) {
                failedImport = true
                stopRun()
                receivedTimes = emptyList()
                status = "Timer string rejected — new string arrived early"
                return@post
            }
            // The first valid shot binds the run to its stringId; every later shot must carry the
            // same one.
            if (currentString == null) {
                stringId = shot.stringId
                string = Kst1000String(shot.stringId)
            }
            // A null result from accept is treated as a gap or a conflicting shot and rejects the
            // string.
            val completed = string?.accept(shot)
            if (completed == null) {
                failedImport = true
                stopRun()
                receivedTimes = emptyList()
                status = "Timer string rejected — missing or conflicting shot"
                return@post
            }
            // This is an incremental copy of the current string, not an
            // assertion that the string is finished.
            receivedTimes = completed
            // completed.last() is the newest time: with 3 shots ending at 2.456 the status reads
            // "3 shots • 2.46s", formatted with the default locale.
            status = "Bluetooth timer • ${completed.size} shots • " +
                "${"%.2f".format(completed.last())}s"
        }
    }

    // GATT events are handled on the main thread and ignored for stale
    // connections.
    private val callback = object : BluetoothGattCallback() {
        // Only STATE_CONNECTED counts as connected. Every other state is handled as a disconnect,
        // but the gatt object is kept and not closed here.
        override fun onConnectionStateChange(
            callbackGatt: BluetoothGatt,
            gattStatus: Int,
            newState: Int
        ) {
            main.post {
                if (callbackGatt != gatt) return@post
                // A live-board change after this callback was posted has no
                // remaining authority to mutate this connection.
                if (!authorized(connectionAuthority)) { disconnect(); return@post }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connectedName = runCatching { callbackGatt.device.name }.getOrNull()
                        ?: "Bluetooth timer"
                    status = "Connected — discovering shot data"
                    callbackGatt.discoverServices()
                } else {
                    // A disconnect during a run with shots already received
                    // invalidates the partial string.
                    if (runActive && receivedTimes.isNotEmpty()) {
                        failedImport = true
                        receivedTimes = emptyList()
                    }
                    // Clearing ready makes beginRun refuse until a later service discovery and
                    // descriptor write succeed.
                    ready = false; connectedName = null; stopRun()
                    status = "Timer disconnected"
                }
            }
        }

        // Sets up the channel in steps: find the service, find the characteristic, check that it
        // can notify, enable it locally, then write the configuration descriptor. Each failure
        // only sets status, leaving ready false and the link open.
        override fun onServicesDiscovered(callbackGatt: BluetoothGatt, gattStatus: Int) {
            main.post {
                if (callbackGatt != gatt) return@post
                if (!authorized(connectionAuthority)) { disconnect(); return@post }
                val service = callbackGatt.getService(SERVICE)
                val characteristic = service?.getCharacteristic(SHOTS)
                if (gattStatus != BluetoothGatt.GATT_SUCCESS || characteristic == null) {
                    status = "Bluetooth timer verified shot channel was not found"; return@post
                }
                if (characteristic.properties and
                    (BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                        BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0
                ) {
                    status = "Bluetooth timer shot channel cannot notify"; return@post
                }
                if (!callbackGatt.setCharacteristicNotification(characteristic, true)) {
                    status = "Could not listen to Bluetooth timer shot channel"; return@post
                }
                val descriptor = characteristic.getDescriptor(CCCD)
                    ?: run { status = "Bluetooth timer notification setup unavailable"; return@post }
                // Indication is chosen when the characteristic supports it; otherwise notification
                // is used.
                val value = if (characteristic.properties and
                    BluetoothGattCharacteristic.PROPERTY_INDICATE != 0
                ) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                // From API 33 the write takes the value and returns an Int status; older versions
                // set descriptor.value and return a Boolean.
                val accepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    callbackGatt.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS
                } else {
                    // Descriptor write path for Android 12 and lower.
                    @Suppress("DEPRECATION") descriptor.value = value
                    @Suppress("DEPRECATION") callbackGatt.writeDescriptor(descriptor)
                }
                // Success here only means the write was queued; ready is set later, in
                // onDescriptorWrite.
                if (!accepted) status = "Bluetooth timer notification setup failed"
            }
        }

        override fun onDescriptorWrite(
            callbackGatt: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            gattStatus: Int
        ) {
            main.post {
                if (callbackGatt != gatt) return@post
                if (!authorized(connectionAuthority)) { disconnect(); return@post }
                // Does not check which descriptor was written; the only descriptor this class
                // writes is the CCCD.
                ready = gattStatus == BluetoothGatt.GATT_SUCCESS
                status = if (ready) "Bluetooth timer ready — verified live-shot channel"
                else "Bluetooth timer notification setup failed"
            }
        }

        @Deprecated("Android compatibility callback")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(
            callbackGatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            // Used on older Android versions. The shared characteristic value is copied at once
            // because a later notification can overwrite it before the posted handler runs; a null
            // value is dropped.
            val data = characteristic.value?.copyOf() ?: return
            received(callbackGatt, characteristic, data)
        }

        @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
        override fun onCharacteristicChanged(
            callbackGatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            // Copied so the posted handler never shares the array passed to this callback.
            received(callbackGatt, characteristic, value.copyOf())
        }

    }

    /**
     * Requires a live authority; a captured authority, when given, must
     * equal it.
     */
    private fun authorized(captured: UUID? = null): Boolean {
        // If live is null the answer is false whatever is captured. With captured null any live
        // UUID passes; with captured A and live B it fails.
        val live = liveAuthority() ?: return false
        return captured == null || captured == live
    }

    // Results arrive off the main thread; all list changes are posted to main.
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Reading device.name can throw without the connect permission, in which case the
            // advertised name is used; devices without either name are skipped.
            val name = runCatching { result.device.name }.getOrNull()
                ?: result.scanRecord?.deviceName ?: return
            main.post {
                if (!scanning || !authorized(scanAuthority)) return@post
                val device = TimerDevice(result.device.address, name, result.rssi)
                // Replaces the entry by address, so repeated advertisements refresh the signal
                // instead of adding duplicates.
                val index = devices.indexOfFirst { it.address == device.address }
                if (index >= 0) devices[index] = device else devices.add(device)
                // false sorts before true, so KST and Kestrel names come first, for example KST at
                // -80 dBm before another device at -40. Within each group the stronger signal
                // leads, for example -45 before -70.
                devices.sortWith(
                    compareBy<TimerDevice> {
                        !it.name.contains("KST", true) &&
                            !it.name.contains("Kestrel", true)
                    }.thenByDescending { it.signal }
                )
            }
        }

        // No authority check is made here; any failure ends the scan state and shows the error
        // code.
        override fun onScanFailed(errorCode: Int) {
            main.post {
                scanning = false
                status = "Bluetooth scan failed ($errorCode)"
            }
        }
    }

}

/**
 * Shows the timer's status and device list in a dialog, and stops scanning when the dialog is
 * closed or leaves composition.
 */
@Composable
fun BluetoothTimerPicker(timer: BluetoothShotTimer, onClose: () -> Unit) {
    DisposableEffect(timer) { onDispose { timer.stopScan() } }
    // If grants is empty, all() is true and a scan starts anyway; any single denial only sets
    // status.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants.values.all { it }) timer.scan() else timer.status = "Nearby devices access is off. Enable it in Android Settings."
    }
    // Scans automatically only when permission is already held; otherwise the button below
    // requests it.
    LaunchedEffect(timer) {
        if (timer.hasPermission()) timer.scan()
    }

    AlertDialog(
        onDismissRequest = { timer.stopScan(); onClose() },
        confirmButton = { TextButton(onClick = { timer.stopScan(); onClose() }) { Text("CLOSE") } },
        title = { Text("BLUETOOTH SHOT TIMER") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(timer.status, color = CompetitionColors.muted)
                Text(
                    "The compatible PractiScore Push live-shot channel is supported. Other timer protocols need device testing before import. Arming listens for incoming packets; start the physical timer normally.",
                    style = MaterialTheme.typography.bodySmall
                )
                timer.connectedName?.let { Text("Connected: $it", color = CompetitionColors.cyan) }
                // Both the label and the action depend on hasPermission at the time of the click
                // or composition.
                Button(
                    onClick = {
                        if (timer.hasPermission()) timer.scan() else launcher.launch(timer.requiredPermissions())
                    }
                ) { Text(if (timer.hasPermission()) "SCAN AGAIN" else "ALLOW NEARBY DEVICES") }
                // devices is snapshot state, so the buttons update as scan results arrive;
                // connecting does not close the dialog.
                timer.devices.forEach { device ->
                    OutlinedButton(
                        onClick = { timer.connect(device) },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("${device.name} · ${device.signal} dBm") }
                }
                // connectedName is set only after a successful connection callback, so this button
                // is hidden while a connection is still pending.
                if (timer.connectedName != null) {
                    TextButton(onClick = { timer.disconnect() }) { Text("DISCONNECT") }
                }
            }
        }
    )
}
