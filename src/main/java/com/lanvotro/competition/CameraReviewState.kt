/*
 * Wraps Compose state holders in one-line readers and writers that only return or assign the held
 * value, and runs photo recognition against them. recognize raises a shared generation counter,
 * then launches a coroutine on the caller's scope that clears the old result and marks, runs
 * CameraReviewRecognizer on Dispatchers.Default and, back on the scope's context, publishes the
 * result, one mark per candidate, a reset selection and the message. The generation counter and
 * the photo holder are shared between passes, and a pass writes its outcome only if both still
 * match what it started with.
 */
package com.lanvotro.competition

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.lanvotro.competition.core.CameraTarget
import com.lanvotro.targetphoto.RegisteredTargetPhoto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Readers and writers for the camera review screen's state holders, and the routine that starts a
// photo recognition pass and publishes its results.
private fun readPhoto(state: MutableState<Bitmap?>): Bitmap? {
    return state.value
}

internal fun readLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeGeneration(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun writeResult(state: MutableState<RegisteredTargetPhoto.Result?>, value: RegisteredTargetPhoto.Result?) {
    state.value = value
}

private fun writeMarks(state: MutableState<List<ReviewedPhotoMark>>, value: List<ReviewedPhotoMark>) {
    state.value = value
}

private fun writeSelected(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun writeMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readMessage(state: MutableState<String>): String {
    return state.value
}

internal fun readResult(state: MutableState<RegisteredTargetPhoto.Result?>): RegisteredTargetPhoto.Result? {
    return state.value
}

internal fun readMarks(state: MutableState<List<ReviewedPhotoMark>>): List<ReviewedPhotoMark> {
    return state.value
}

private fun readSelected(state: MutableIntState): Int {
    return state.intValue
}

private fun readStatus(state: MutableState<String>): String {
    return state.value
}

internal fun readHead(state: MutableState<List<Pair<Double, Double>>>): List<Pair<Double, Double>> {
    return state.value
}

internal fun readBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readZoom(state: MutableFloatState): Float {
    return state.floatValue
}

internal fun readOffset(state: MutableState<Offset>): Offset {
    return state.value
}

/**
 * Of the writers here, only this one is internal; every other writer is private to this file.
 */
internal fun writeOffset(state: MutableState<Offset>, value: Offset) {
    state.value = value
}

private fun readGeneration(state: MutableIntState): Int {
    return state.intValue
}

private fun readCaption(state: MutableState<String>): String {
    return state.value
}

private fun readTargetMap(state: MutableState<Map<String, String>>): Map<String, String> {
    return state.value
}

private fun readHint(state: MutableState<String>): String {
    return state.value
}

private fun readTargets(state: MutableState<List<CameraTarget>>): List<CameraTarget> {
    return state.value
}

// Each pass takes a new generation ticket; results of a pass that is no longer the latest one,
// or whose photo has been replaced meanwhile, are dropped.
internal fun recognize(
    scope: CoroutineScope,
    generation: MutableIntState,
    loading: MutableState<Boolean>,
    result: MutableState<RegisteredTargetPhoto.Result?>,
    marks: MutableState<List<ReviewedPhotoMark>>,
    photo: MutableState<Bitmap?>,
    selected: MutableIntState,
    message: MutableState<String>,
    image: Bitmap,
    head: List<Pair<Double, Double>>? = null
) {
    // The counter is raised before launch, so a second call makes this pass stale even if its
    // coroutine has not started yet. With the counter at 4, this pass holds ticket 5, and a later
    // call raises it to 6, so the check below drops ticket 5.
    writeGeneration(generation, readGeneration(generation) + 1)
    val ticket = readGeneration(generation)
    scope.launch {
        // These resets run for every pass, so earlier results disappear as soon as a new pass
        // starts, even if this pass's outcome is later dropped.
        writeLoading(loading, true)
        writeResult(result, null)
        writeMarks(marks, emptyList())
        try {
            val next = withContext(Dispatchers.Default) { CameraReviewRecognizer(image, head).recognize() }
            // The photo check uses reference identity, so the caller must have stored this exact
            // Bitmap instance in photo. A different object with the same pixels also causes the
            // result to be dropped.
            if (readGeneration(generation) != ticket || readPhoto(photo) !== image) return@launch
            writeResult(result, next)
            writeSelected(selected, 0)
            // Candidates keep their order. Every mark gets zone "D", a missing radius becomes 0.0,
            // and needsReview becomes uncertain.
            writeMarks(marks, next.candidates.map { candidate ->
                ReviewedPhotoMark(
                    x = candidate.point.x,
                    y = candidate.point.y,
                    zone = "D",
                    radiusX = candidate.point.radiusX ?: 0.0,
                    radiusY = candidate.point.radiusY ?: 0.0,
                    uncertain = candidate.needsReview
                )
            })
            writeMessage(message, next.message)
        } catch (error: Exception) {
            // A failure in a superseded pass is silent, and a null exception message falls back to
            // the fixed text.
            if (readGeneration(generation) == ticket) writeMessage(message, error.message ?: "Photo recognition failed")
        } finally {
            // Only the current pass clears loading; a superseded pass leaves it to the newer pass,
            // which set it to true. A pass dropped only because the photo changed still clears
            // loading while its ticket is current.
            if (readGeneration(generation) == ticket) writeLoading(loading, false)
        }
    }
}
