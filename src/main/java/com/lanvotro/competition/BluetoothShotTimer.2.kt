package com.lanvotro.competition

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun BluetoothTimerPicker(timer: BluetoothShotTimer, onClose: () -> Unit) {
    // Stops scanning when the picker leaves composition or the timer instance changes, so a scan
    // never outlives this dialog.
    DisposableEffect(timer) { onDispose { timer.stopScan() } }
    // Scans only if every requested permission was granted; any single denial shows the settings
    // hint instead.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants.values.all { it }) timer.scan() else timer.status = "Nearby devices access is off. Enable it in Android Settings."
    }
    // Runs once per timer and scans on open only when access is already held; the permission
    // prompt waits for a button press.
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
                // The action and the label use the same permission check, so the button always
                // does what it says.
                Button(
                    onClick = {
                        if (timer.hasPermission()) timer.scan() else launcher.launch(timer.requiredPermissions())
                    }
                ) { Text(if (timer.hasPermission()) "SCAN AGAIN" else "ALLOW NEARBY DEVICES") }
                timer.devices.forEach { device ->
                    OutlinedButton(
                        onClick = { timer.connect(device) },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("${device.name} · ${device.signal} dBm") }
                }
                // Offered only while a device name is connected.
                if (timer.connectedName != null) {
                    TextButton(onClick = { timer.disconnect() }) { Text("DISCONNECT") }
                }
            }
        }
    )
}
