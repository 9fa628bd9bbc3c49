package com.lanvotro.competition

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Returned from a DisposableEffect, so leaving composition stops scanning and drops the timer
 * connection.
 */
class ScorecardDispose(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val timer: BluetoothShotTimer
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        timer.stopScan()
        timer.disconnect()
    }
}
