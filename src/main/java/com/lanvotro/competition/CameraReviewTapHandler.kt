/*
 * Turns taps on the photo review surface into edits of shared Compose state. In head-editing mode
 * taps build up to four corners and then move the nearest one; otherwise a tap selects a nearby
 * mark or appends a confirmed manual mark if it lands on the registered target. Tap positions are
 * divided by the surface size, so stored points are fractions of the surface rather than pixels.
 * invoke must run inside a pointer-input scope and suspends there while it detects taps.
 */
package com.lanvotro.competition

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.lanvotro.targetphoto.RegisteredTargetPhoto
import kotlin.math.hypot

internal class CameraReviewTapHandler(
    private val loadingState: MutableState<Boolean>,
    private val editingHeadState: MutableState<Boolean>,
    private val cornersState: MutableState<List<Pair<Double, Double>>>,
    private val marksState: MutableState<List<ReviewedPhotoMark>>,
    private val selectedState: MutableIntState,
    private val resultState: MutableState<RegisteredTargetPhoto.Result?>,
    private val messageState: MutableState<String>,
) {
    /**
     * These getters read the states live, so each access sees the latest value, including writes
     * made earlier in the same tap.
     */
    private val isLoading: Boolean get() = loadingState.value
    private val isEditingHead: Boolean get() = editingHeadState.value
    private val corners: List<Pair<Double, Double>> get() = cornersState.value
    private val marks: List<ReviewedPhotoMark> get() = marksState.value
    private val result: RegisteredTargetPhoto.Result? get() = resultState.value

    private fun setCorners(value: List<Pair<Double, Double>>) {
        cornersState.value = value
    }

    private fun setMarks(value: List<ReviewedPhotoMark>) {
        marksState.value = value
    }

    private fun setSelected(index: Int) {
        selectedState.intValue = index
    }

    private fun setMessage(value: String) {
        messageState.value = value
    }

    // Distance in pixels between two normalized points on a surface of the given size.
    private fun Pair<Double, Double>.screenDistance(point: Pair<Double, Double>, size: IntSize): Double =
        hypot((first - point.first) * size.width, (second - point.second) * size.height)

    // Distance in pixels between this mark and a normalized point on a surface of the given size.
    private fun ReviewedPhotoMark.screenDistance(point: Pair<Double, Double>, size: IntSize): Double =
        (x to y).screenDistance(point, size)

    suspend operator fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures { point ->
            onTap(scope, point)
        }
    }

    private fun onTap(scope: PointerInputScope, point: Offset) {
        // Taps are dropped entirely while loading.
        if (isLoading) return
        val normalized =
            (point.x / scope.size.width).toDouble() to (point.y / scope.size.height).toDouble()
        if (isEditingHead) {
            // The first four taps add corners; after that each tap replaces the nearest corner.
            val nearest = corners.indices.minByOrNull { corners[it].screenDistance(normalized, scope.size) }
            setCorners(
                if (corners.size < 4) corners + normalized
                else corners.mapIndexed { index, value ->
                    if (index == nearest) normalized else value
                },
            )
            return
        }
        // A mark closer than 24 dp wins over adding a new one; e.g. on a 1000 px wide surface, a
        // mark at x 0.5 and a tap at x 0.52 are 20 px apart, which selects it at density 1.
        val nearestMark = marks.indices.minByOrNull { marks[it].screenDistance(normalized, scope.size) }
        if (nearestMark != null &&
            marks[nearestMark].screenDistance(normalized, scope.size) < with(scope) { 24.dp.toPx() }
        ) {
            setSelected(nearestMark)
            return
        }
        // Null here means no result yet, no registration, or a point scoringPoint rejects; those
        // taps, and any once 999 marks exist, only set the message.
        val value = result?.registration?.scoringPoint(RegisteredTargetPhoto.Point(normalized.first, normalized.second))
        if (value == null || marks.size >= 999) {
            setMessage("Only mark the registered cardboard, not holder or background.")
            return
        }
        setMarks(
            marks + ReviewedPhotoMark(
                x = normalized.first,
                y = normalized.second,
                zone = "D",
                origin = "manual_correction",
                confirmed = true,
            ),
        )
        // marks rereads marksState after the write above, so lastIndex points at the mark just
        // appended.
        setSelected(marks.lastIndex)
    }
}
