/*
 * Plays a Bluetooth LE shot timer through Robolectric shadows. armTimer seeds a one-stage match,
 * opens the scorecard's timer picker, feeds two scan results and completes the connection to the
 * timer entry. send then pushes notification frames into the app's own GATT callback. The tests
 * check how received shots become the scorecard's time, splits and shot times, and that a
 * malformed frame ends the run without touching a time entered earlier.
 */
package com.lanvotro.competition

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.lanvotro.competition.core.CompetitionData
import com.lanvotro.competition.core.Person
import com.lanvotro.competition.core.Stage
import com.lanvotro.competition.core.timerFrame
import com.lanvotro.competition.timer.Kst1000Shot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** Job 9: Robolectric's Bluetooth shadows stand in for the timer; the test plays its part. */
@RunWith(RobolectricTestRunner::class)
class BluetoothTimerTest {
    @get:Rule(order = 0) val fresh = FreshProcessState()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[CompetitionVM::class.java]
    private val adapter get() = rule.activity.applicationContext.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * Adding the characteristic to a primary service gives it the service that
     * addDiscoverableService needs, so the app can find it during discovery.
     */
    private val characteristic = BluetoothGattCharacteristic(UUID.fromString(Kst1000Shot.CHARACTERISTIC), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
        addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
        BluetoothGattService(UUID.fromString(Kst1000Shot.SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(this)
    }
    /**
     * Passes when at least one node shows the text, and uses the text as the failure message.
     */
    private fun shows(text: String) = assertTrue(text, rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty())
    private fun tap(text: String) = rule.onAllNodesWithText(text)[0].performScrollTo().performClick()

    /** Opens the scorecard and the picker, lists two devices, connects to the KST timer and arms it. */
    private fun armTimer(): BluetoothGatt {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        rule.runOnUiThread {
            vm.change {
                CompetitionData("Club match", stages = listOf(Stage(name = "Stage 1", requiredHits = 3, rounds = 3, maximumPoints = 20.0)),
                    people = listOf(Person(name = "Ann", squad = "Alpha")))
            }
        }
        rule.onNode(hasText("Stages")).performClick()
        tap("Score stage")
        tap("Open scorecard")
        tap("Bluetooth timer")
        rule.waitForIdle()
        // single() fails unless opening the picker started exactly one scan.
        val scan: ScanCallback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        listOf("11:22:33:44:55:66" to "Phone", "00:11:22:33:AA:BB" to "KST-1000").forEachIndexed { index, (address, name) ->
            val device = adapter.getRemoteDevice(address)
            shadowOf(device).setName(name)
            // Signal strength is -40 - 20 × index: -40 dBm for the phone and -60 dBm for the
            // timer, so the order checked below does not follow signal strength.
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -40 - 20 * index, 0))
        }
        rule.waitForIdle()
        // KST and Kestrel timers are listed first; other names are refused with their status
        rule.onAllNodesWithText("dBm", substring = true)[0].assertTextEquals("KST-1000 · -60 dBm")
        rule.onNodeWithText("Phone · -40 dBm").performClick()
        // The unsupported device only gets a status message, and the picker still offers the timer
        // entry for the next tap.
        shows("Phone: live-shot import has not been verified on Android")
        rule.onNodeWithText("KST-1000 · -60 dBm").performClick()
        // single() asserts that the tap opened exactly one GATT connection to the timer's device.
        val gatt = shadowOf(adapter.getRemoteDevice("00:11:22:33:AA:BB")).bluetoothGatts.single()
        shadowOf(gatt).addDiscoverableService(characteristic.service)
        shadowOf(gatt).allowCharacteristicNotification(characteristic)
        // Reporting the connection lets the app discover the prepared service and reach the ready
        // state checked next.
        shadowOf(gatt).notifyConnection("00:11:22:33:AA:BB")
        rule.waitForIdle()
        shows("Bluetooth timer ready — verified live-shot channel")
        rule.onNodeWithText("CLOSE").performClick()
        tap("Arm")
        return gatt
    }

    private fun send(gatt: BluetoothGatt, frame: ByteArray) {
        // Calls the app's callback directly, as a notification from the timer would, and waits for
        // the UI to settle before the caller asserts.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, frame)
        rule.waitForIdle()
    }

    @Test fun liveShotsBecomeTheScorecardTiming() {
        val gatt = armTimer()
        rule.onNodeWithText("Armed · cancel").assertExists()
        // The last two strings of each frame are the cumulative time and the split, as the splits
        // and first shot shown later confirm; the third cumulative time, 2.71 s, becomes the
        // status and then the scorecard time.
        send(gatt, timerFrame(7, 1, "001.20", "001.20"))
        send(gatt, timerFrame(7, 2, "002.05", "000.85"))
        send(gatt, timerFrame(7, 3, "002.71", "000.66"))
        rule.onNodeWithText("Receiving 3 shots · 2.71 s").assertExists()
        tap("Stop and save")
        rule.onNode(hasSetTextAction() and hasText("Time (seconds)")).assertTextEquals("Time (seconds)", "2.71")
        rule.onNodeWithText("Splits: 0.85 · 0.66 s").assertExists()
        rule.onNodeWithText("First shot 1.20 s").assertExists()
        // Stored shot times are the cumulative values, not the splits.
        assertEquals(listOf(1.2, 2.05, 2.71), vm.data.scores.single().shotTimes)
        // leaving the scorecard ends the connection
        tap("Done")
        rule.waitForIdle()
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test fun badFrameRejectsTheRunAndKeepsTiming() {
        val gatt = armTimer()
        // Cancelling the armed state lets a manual time of 5.0 be entered before arming again.
        tap("Armed · cancel")
        rule.onNode(hasSetTextAction() and hasText("Time (seconds)")).performTextReplacement("5.0")
        tap("Arm")
        send(gatt, timerFrame(7, 1, "001.20", "001.20"))
        // The second frame, resized to 19 bytes, is rejected, and the whole run is dropped with
        // it, including the valid first shot.
        send(gatt, timerFrame(7, 2, "002.05", "000.85").copyOf(19))
        shows("Timer string rejected — invalid live-shot frame")
        rule.onNodeWithText("Arm").assertExists()
        // The manual 5.0 s stays, and no shot times are stored.
        assertEquals(5.0, vm.data.scores.single().seconds!!, 0.0)
        assertEquals(null, vm.data.scores.single().shotTimes)
    }
}
