package com.lanvotro.competition

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsBluetoothShotTimerKt {
    /**
     * Cached lambdas: composable content without captured state, created once and
     * reused by the Bluetooth shot timer UI.
     */

    val lambda_635706482: @Composable () -> Unit =
        {
            Text(text = "Bluetooth shot timer")
        }

    /**
     * This and the next value take a RowScope receiver, so they fit only slots typed RowScope.()
     * -> Unit.
     */
    val lambda_1047012277: @Composable (RowScope.() -> Unit) =
        {
            Text(text = "Done")
        }

    val lambda_1255259000: @Composable (RowScope.() -> Unit) =
        {
            Text(text = "Disconnect timer")
        }
}
