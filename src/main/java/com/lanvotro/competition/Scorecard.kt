package com.lanvotro.competition

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches the content slot of Material 3 buttons, so these can be passed
 * straight in as button content; the plain () -> Unit ones fit slots without a row receiver, such
 * as labels and dialog titles or bodies.
 */
val backButtonText: @Composable (RowScope.() -> Unit) = { Text("Back") }

val overallTimeLabel: @Composable (() -> Unit) = { Text("Overall time (seconds)") }

val plusButtonText: @Composable (RowScope.() -> Unit) = { Text("+") }

val addBluetoothTimerText: @Composable (RowScope.() -> Unit) = { Text("Add Bluetooth timer") }

/**
 * This is the Unicode minus sign, not an ASCII hyphen.
 */
val minusButtonText: @Composable (RowScope.() -> Unit) = { Text("−") }

val plusOutlinedText: @Composable (RowScope.() -> Unit) = { Text("+") }

val cameraScoringText: @Composable (RowScope.() -> Unit) = { Text("Camera scoring — review target") }

val shareCameraJsonText: @Composable (RowScope.() -> Unit) = { Text("Share reviewed camera JSON") }

val doneButtonText: @Composable (RowScope.() -> Unit) = { Text("Done") }

val editTextButtonText: @Composable (RowScope.() -> Unit) = { Text("Edit") }

val doneTextButtonText: @Composable (RowScope.() -> Unit) = { Text("Done") }

val editShareDeleteText: @Composable (() -> Unit) = { Text("Edit, share or delete this time component.") }

val doneConfirmText: @Composable (RowScope.() -> Unit) = { Text("Done") }

val cancelTextButtonText: @Composable (RowScope.() -> Unit) = { Text("Cancel") }

val editTimeText: @Composable (() -> Unit) = { Text("Edit time") }

val deleteButtonText: @Composable (RowScope.() -> Unit) = { Text("Delete") }

val cancelConfirmText: @Composable (RowScope.() -> Unit) = { Text("Cancel") }

val deleteInputsTitle: @Composable (() -> Unit) = { Text("Delete scorecard inputs?") }

/**
 * The listed items are only text; keep them matched to what the delete action actually clears.
 */
val deleteInputsBody: @Composable (() -> Unit) = { Text("This clears the time, hits, splits and reviewed camera observation for this shooter on this stage.") }
