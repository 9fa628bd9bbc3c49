/*
 * Shows and edits one competitor's result on one stage: time components, cumulative shot times,
 * hit counts and penalties, with a Bluetooth shot timer and a photo-based hit review. The working
 * Score comes from vm.data or starts blank, and a ScoreDraft holds the raw text the user typed.
 * Draft edits and count changes all end in applyScore, which replaces the local score and calls
 * vm.saveScore at once, so there is no separate save step. While a timer run is active, draft
 * edits, clearing and leaving are refused, and an ON_STOP lifecycle event stops the run, the scan
 * and the connection. The camera review takes over the whole screen until it is applied or closed.
 */
package com.lanvotro.competition

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.lanvotro.competition.core.CompetitionData
import com.lanvotro.competition.core.CompetitionJson
import com.lanvotro.competition.core.CompetitionPhotoBatch
import com.lanvotro.competition.core.Person
import com.lanvotro.competition.core.Score
import com.lanvotro.competition.core.ScoreDraft
import com.lanvotro.competition.core.Stage
import java.util.Locale
import java.util.UUID

/**
 * Lambdas typed with a RowScope receiver fit the content slot of Button, OutlinedButton or
 * TextButton, while the plain () -> Unit ones fit slots such as label, title or text.
 */
val backButtonText: @Composable (RowScope.() -> Unit) = { Text("Back") }

val overallTimeLabel: @Composable (() -> Unit) = { Text("Overall time (seconds)") }

val plusButtonText: @Composable (RowScope.() -> Unit) = { Text("+") }

val addBluetoothTimerText: @Composable (RowScope.() -> Unit) = { Text("Add Bluetooth timer") }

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

val deleteInputsBody: @Composable (() -> Unit) = { Text("This clears the time, hits, splits and reviewed camera observation for this shooter on this stage.") }

@Composable
fun Scorecard(
    vm: CompetitionVM,
    matchID: String,
    stage: Stage,
    person: Person,
    onBack: () -> Unit
) {
    // Used both for the timer's application context and for shareText.
    val context = LocalContext.current
    // Keyed on match, stage and person, so changing any of them reloads from vm.data; when nothing
    // is saved yet, a blank Score carries only the stage and person IDs.
    var score by remember(matchID, stage.id, person.id) {
        mutableStateOf(vm.data.score(stage.id, person.id) ?: Score(stageID = stage.id, personID = person.id))
    }
    // Passed to vm.saveScore as its third argument, and set to true after the first successful
    // save so that later saves in this session pass true.
    var hasSavedScore by remember(stage.id, matchID, person.id) { mutableStateOf(vm.data.score(stage.id, person.id) != null) }
    // Prefers the stored inputDraft; otherwise rebuilds text from the score, e.g.
    // validTimeComponents [10.5, 3.2] gives time "10.5" and additionalTimes ["3.2"], and shot
    // times [1.0, 1.8] give "1.0, 1.8".
    var draft by remember(stage.id, matchID, person.id) {
        mutableStateOf(
            score.inputDraft ?: ScoreDraft(
                score.validTimeComponents?.firstOrNull()?.toString() ?: score.seconds?.toString() ?: "",
                score.validTimeComponents?.drop(1)?.map { it.toString() } ?: emptyList(),
                score.validShotTimes?.joinToString(", ") ?: ""
            )
        )
    }
    // These dialog flags use remember without keys, so they are not reset when the match, stage or
    // person arguments change.
    var selectedTimeIndex by remember { mutableStateOf<Int?>(null) }
    var editedTimeIndex by remember { mutableStateOf<Int?>(null) }
    var editedTimeText by remember { mutableStateOf("") }
    var showClearConfirmation by remember { mutableStateOf(false) }
    var showBluetoothPicker by remember { mutableStateOf(false) }
    var showCameraReview by remember { mutableStateOf(false) }
    // A new ID for each match, stage and person combination, which also means a new
    // BluetoothShotTimer for each one, since the timer is keyed on it.
    val scorecardID = remember(stage.id, matchID, person.id) { UUID.randomUUID() }
    // The lambda hands the timer this scorecard's ID whenever it asks, and the application context
    // keeps the timer independent of the current activity.
    val shotTimer = remember(scorecardID) { BluetoothShotTimer(context.applicationContext) { scorecardID } }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Restarts if the timer or lifecycle changes; the effect's disposal result is whatever
    // ScorecardDispose builds from the same lifecycle, observer and timer.
    DisposableEffect(shotTimer, lifecycleOwner.lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // Going to the background ends any active run, so a run cannot keep collecting
                // shots while the screen is not visible.
                shotTimer.stopRun(); shotTimer.stopScan(); shotTimer.disconnect()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ScorecardDispose(lifecycleOwner.lifecycle, observer, shotTimer)
    }

    // The local score is replaced even when saving fails, so the screen shows the new values;
    // callers use the Boolean to decide whether to close a dialog or leave.
    fun applyScore(transform: Score.() -> Score): Boolean {
        val updated = score.transform()
        score = updated
        val saved = vm.saveScore(matchID, updated, hasSavedScore)
        if (saved) hasSavedScore = true
        return saved
    }

    // Typing is ignored during a timer run so it cannot overwrite times arriving from the timer;
    // otherwise both the draft text and the parsed score are updated.
    fun applyDraft(nextDraft: ScoreDraft) {
        if (shotTimer.runActive) return
        draft = nextDraft
        applyScore { nextDraft.applying(this) }
    }

    // Used by the header arrow, the Done button and system back; it re-applies the current draft
    // and only navigates away if that save succeeds, so a failed save keeps the user here.
    fun closeScorecard() {
        if (shotTimer.runActive) {
            shotTimer.status = "Stop and save the active timer run before leaving"
            return
        }
        if (applyScore { draft.applying(this) }) onBack()
    }

    // Changing a hit count drops the saved camera review; penalties keep it.
    fun updateCount(label: String, value: Int) {
        // Values outside 0 to 500 inclusive, such as -3 typed into the field or 501, are dropped
        // silently.
        if (value !in 0..500) return
        applyScore {
            // The labels must match the list in the Score card; any label other than the four
            // named ones, including "Penalties", updates penalties.
            when (label) {
                "A" -> copy(a = value, cameraReview = null)
                "C" -> copy(c = value, cameraReview = null)
                "D" -> copy(d = value, cameraReview = null)
                "Misses" -> copy(misses = value, cameraReview = null)
                else -> copy(penalties = value)
            }
        }
    }
    // System back goes through the same guarded close path as the on-screen buttons.
    BackHandler { closeScorecard() }

    if (showCameraReview) {
        // Captured once when the review opens; the equality check in onApply rejects the result if
        // vm.data changed in the meantime.
        val reviewSnapshot = remember(stage.id, matchID, person.id) { vm.data }
        // Every check in onApply throws IllegalStateException on failure. The review stays open
        // and nothing is saved unless all of them pass.
        CameraReviewScreen(
            requiredHits = stage.requiredHits,
            onApply = { review ->
                check(CompetitionPhotoBatch.readyForStage(review, stage.requiredHits)) { "Reviewed photos must match the configured stage hit count." }

                check(
                    vm.library.activeMatchID == matchID && vm.data == reviewSnapshot &&
                        vm.data.stages.any { it == stage } &&
                        vm.data.people.any { it.id == person.id && !it.archived }
                ) { "Stage or competitor changed." }

                val counts = review.targets.map { it.counts }
                check(applyScore { copy(a=counts.sumOf{it.a}, c=counts.sumOf{it.c}, d=counts.sumOf{it.d}, misses=counts.sumOf{it.misses}, cameraReview=review) }) { "Score could not be saved." }
                showCameraReview = false
            },
            onClose = { showCameraReview = false }
        )
        // Nothing below, including the dialogs, is composed while the review is open.
        return
    }

    // The whole form scrolls because the time rows and score rows can exceed the screen height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = ::closeScorecard) { Text("←") }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(person.name, style = MaterialTheme.typography.titleLarge)
                Text("${stage.name} · ${person.squad}", color = CompetitionColors.muted)
            }
            // The header menu acts on time 1; its share action encodes a CompetitionData holding
            // only this stage, this person, the current score and the person's squad.
            EntryMenu(
                onSelect = {
                    selectedTimeIndex = 0
                },
                onEdit = {
                    if (!shotTimer.runActive) {
                        // Opens the edit dialog pre-filled with the first time.
                        editedTimeIndex = 0
                        editedTimeText = draft.time
                    }
                },
                onDelete = {
                    if (!shotTimer.runActive) {
                        // Clearing is refused during a timer run; the dialog button checks this
                        // again before deleting.
                        showClearConfirmation = true
                    }
                },
                onShare = { shareText(context, "${person.name} score", CompetitionJson.encode(CompetitionData(vm.data.name, vm.data.method, listOf(stage), listOf(person), listOf(score), listOf(person.squad)))) }
            )
        }
        Text("Inputs save immediately on this device. Times can be entered now and hits scored later.", color = CompetitionColors.muted)

        CardBlock {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // With several components, the single time becomes read-only and shows
                    // score.seconds as derived by the draft's applying, while the rows below stay
                    // editable.
                    if (draft.additionalTimes.isNotEmpty()) {
                        OutlinedTextField(
                            value = timeLabel(score.seconds),
                            onValueChange = {},
                            modifier = Modifier.fillMaxWidth(),
                            readOnly = true,
                            label = { Text("Calculated time") }
                        )
                    } else {
                        Field("Time (seconds)", draft.time, { applyDraft(draft.copy(time = it)) }, true, enabled = !shotTimer.runActive)
                    }
                }
                // Appends an empty component; allowed only without shot text and while there are
                // fewer than 99 extra times, so at most 100 components exist.
                Button(
                    onClick = { applyDraft(draft.copy(additionalTimes = draft.additionalTimes + "")) },
                    enabled = !shotTimer.runActive && draft.shotText.isBlank() && draft.additionalTimes.size < 99,
                    modifier = Modifier.padding(start = 8.dp).sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                ) { Text("+") }
                // The Arm button appears only once the timer reports itself ready, and one button
                // both arms and stops a run.
                if (shotTimer.ready) {
                    Button(
                        onClick = {
                            if (shotTimer.runActive) {
                                // The received times are read before stopRun is called, so the
                                // save uses the times gathered during this run.
                                val completedTimes = shotTimer.receivedTimes
                                shotTimer.stopRun()
                                if (completedTimes.isNotEmpty() && !shotTimer.failedImport) {
                                    // For received times [1.2, 2.0, 3.45] the time becomes "3.45"
                                    // (the last cumulative shot) and the shot text becomes "1.2,
                                    // 2.0, 3.45", with no extra components.
                                    val completedDraft = ScoreDraft(completedTimes.last().toString(), emptyList(), completedTimes.joinToString(", "))
                                    // Set directly and saved with applyScore rather than through
                                    // applyDraft, whose runActive guard does not apply here.
                                    draft = completedDraft
                                    applyScore { completedDraft.applying(this) }
                                } else shotTimer.status = "No valid packets to save; previous timing retained"
                            } else shotTimer.beginRun()
                        },
                        modifier = Modifier.padding(start = 8.dp),
                        enabled = draft.additionalTimes.isEmpty()
                    ) { Text(if (shotTimer.runActive && shotTimer.receivedTimes.isNotEmpty()) "Stop and save" else if (shotTimer.runActive) "Armed · cancel" else "Arm") }
                }
            }
            if (draft.additionalTimes.isNotEmpty()) {
                // Index 0 is draft.time and index i above 0 is additionalTimes[i - 1]; every edit
                // rebuilds the whole list and splits it back into time and extras.
                val allTimes = listOf(draft.time) + draft.additionalTimes
                allTimes.forEachIndexed { index, value ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Field("Time ${index + 1}", value, {
                            val edited = allTimes.toMutableList(); edited[index] = it
                            applyDraft(draft.copy(time = edited.first(), additionalTimes = edited.drop(1)))
                        }, true, enabled = !shotTimer.runActive, modifier = Modifier.weight(1f))
                        // Deleting from ["10", "3"] at index 0 leaves time "3" and no extras,
                        // which switches the card back to the single editable time field.
                        EntryMenu(onSelect = { selectedTimeIndex = index }, onEdit = { editedTimeIndex = index; editedTimeText = value }, onDelete = {
                            val remaining = allTimes.toMutableList().also { it.removeAt(index) }
                            applyDraft(draft.copy(time = remaining.firstOrNull().orEmpty(), additionalTimes = remaining.drop(1)))
                        }, onShare = { shareText(context, "Time ${index + 1}", value) })
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), Arrangement.End, Alignment.Top) {
                // Shows "Pending" when score.firstShot is null.
                Text("First shot ${timeLabel(score.firstShot)} s", color = CompetitionColors.firstShot)
            }
            // The warning is driven by score.timingIsValid, as computed on the saved score.
            if (!score.timingIsValid) Text("Timing pending — finish each entered time or delete the unused component.", color = CompetitionColors.danger)
            if (draft.additionalTimes.isNotEmpty()) Text("Remove additional times to use the Bluetooth timer.", color = CompetitionColors.muted)
            // Status text comes from the timer, and this screen also writes refusal messages into
            // it.
            Text(shotTimer.status, color = CompetitionColors.muted)
            if (shotTimer.runActive) {
                Text("Receiving ${shotTimer.receivedTimes.size} shots · ${timeLabel(shotTimer.receivedTimes.lastOrNull())} s", color = CompetitionColors.cyan)
            }
            OutlinedButton(onClick = { showBluetoothPicker = true }) { Text("Bluetooth timer") }
            // Disabled during a run because the timer fills this text when the run is stopped.
            Field("Cumulative shot times (comma separated)", draft.shotText, { applyDraft(draft.copy(shotText = it)) }, true, enabled = !shotTimer.runActive)
            if (score.splits.isNotEmpty()) {
                Text("Splits: ${score.splits.joinToString(" · ") { timeLabel(it) }} s", color = CompetitionColors.muted)
            }
        }

        CardBlock {
            Text("Score · ${stage.requiredHits} required hits", style = MaterialTheme.typography.titleMedium)
            // Each label here is passed back to updateCount, which picks the field to change by
            // this text.
            listOf("A" to score.a, "C" to score.c, "D" to score.d, "Misses" to score.misses, "Penalties" to score.penalties).forEach { (label, value) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(label, Modifier.weight(1f))
                    // Disabled at zero so the minus button never asks for -1.
                    OutlinedButton(
                        onClick = { updateCount(label, value - 1) },
                        enabled = value > 0
                    ) { Text("−") }
                    OutlinedTextField(
                        value = value.toString(),
                        onValueChange = { input -> input.toIntOrNull()?.let { updateCount(label, it) } },
                        modifier = Modifier.width(90.dp).padding(horizontal = 8.dp),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                    OutlinedButton(
                        onClick = { updateCount(label, value + 1) }
                    ) { Text("+") }
                }
            }
            // Penalties are not counted as hits; for example, with 12 required hits, A 8, C 2, D 1
            // and Misses 1 make 12, and the entry reads Complete only if timing is also valid and
            // seconds is set.
            val entered = score.a + score.c + score.d + score.misses
            Text(
                "$entered / ${stage.requiredHits} hits accounted for · ${if (entered == stage.requiredHits && score.timingIsValid && score.seconds != null) "Complete" else "Pending"}",
                color = if (entered == stage.requiredHits) CompetitionColors.cyan else CompetitionColors.muted
            )
            // The hit factor is shown with two decimals, or "Pending" when hitFactor returns null.
            Text("Net score ${score.netPoints} · Hit factor ${timeLabel(score.hitFactor(stage))}")
            // Disabled during a run because applying a review saves through applyScore while the
            // timer may still be updating timing.
            Button(onClick = { showCameraReview = true }, enabled = !shotTimer.runActive) { Text("Review shot photos") }
            // Only offered once a reviewed observation has been stored on the score.
            score.cameraReview?.let { saved ->
                OutlinedButton(onClick = { shareText(context, "Reviewed shot locations", CompetitionJson.encode(saved)) }) { Text("Export saved review") }
            }
        }

        Button(onClick = ::closeScorecard, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("Done") }
    }

    // Edit takes the text for this index with getOrElse, so an index that no longer exists gives
    // an empty field.
    selectedTimeIndex?.let { index ->
        AlertDialog(
            onDismissRequest = { selectedTimeIndex = null },
            title = { Text("Selected time ${index + 1}") },
            text = { Text("Choose an action for this time.") },
            confirmButton = {
                TextButton(onClick = {
                    editedTimeIndex = index
                    val allTimes = listOf(draft.time) + draft.additionalTimes
                    editedTimeText = allTimes.getOrElse(index) { "" }
                    selectedTimeIndex = null
                }) { Text("Edit") }
            },
            dismissButton = { TextButton(onClick = { selectedTimeIndex = null }) { Text("Cancel") } }
        )
    }

    // The index is checked again against the current list because times may have been deleted
    // since the dialog opened; if a run is active, applyDraft drops the edit, but the dialog still
    // closes.
    editedTimeIndex?.let { index ->
        AlertDialog(
            onDismissRequest = { editedTimeIndex = null },
            title = { Text("Edit time") },
            text = { Field("Seconds", editedTimeText, { editedTimeText = it }, true) },
            confirmButton = {
                TextButton(onClick = {
                    val edited = (listOf(draft.time) + draft.additionalTimes).toMutableList()
                    if (index in edited.indices) {
                        edited[index] = editedTimeText
                        applyDraft(draft.copy(time = edited.first(), additionalTimes = edited.drop(1)))
                    }
                    editedTimeIndex = null
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { editedTimeIndex = null }) { Text("Cancel") } }
        )
    }

    if (showClearConfirmation) {
        AlertDialog(
            onDismissRequest = { showClearConfirmation = false },
            title = { Text("Delete score data?") },
            text = { Text("This clears times, scoring inputs, splits, and uniquely saved camera annotations.") },
            confirmButton = {
                Button(colors = ButtonDefaults.buttonColors(containerColor = CompetitionColors.danger, contentColor = CompetitionColors.background), onClick = {
                    if (!shotTimer.runActive && applyScore { Score(id = id, stageID = stage.id, personID = person.id) }) {
                        // The draft is reset and the dialog closed only after a successful save;
                        // otherwise the dialog stays open.
                        draft = ScoreDraft(""); showClearConfirmation = false
                    }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { showClearConfirmation = false }) { Text("Cancel") } }
        )
    }

    if (showBluetoothPicker) {
        // The picker works on the same timer instance that the arm button and the lifecycle
        // observer use.
        BluetoothTimerPicker(timer = shotTimer, onClose = { showBluetoothPicker = false })
    }
}

/**
 * Formats with Locale.UK so the decimal mark is always a point, e.g. 3.456 gives "3.46" and null
 * gives "Pending".
 */
private fun timeLabel(value: Double?): String = value?.let { "%.2f".format(Locale.UK, it) } ?: "Pending"
