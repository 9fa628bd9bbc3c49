package com.lanvotro.competition

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsBluetoothShotTimerKt {
    /**
     * Cached lambdas: composable content without captured state, created once and
     * reused by the Bluetooth shot timer UI.
     */

    val titleLabel: @Composable () -> Unit =
        {
            Text(text = "Bluetooth shot timer")
        }

    /**
     * This and the next value take a RowScope receiver, so they fit only slots typed RowScope.()
     * -> Unit.
     */
    val doneLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(text = "Done")
        }

    val disconnectTimerLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(text = "Disconnect timer")
        }
}
