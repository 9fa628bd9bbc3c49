/*
 * Applies pinch-zoom and drag gestures on the photo review surface to shared zoom and pan states.
 * Each gesture multiplies zoom by its factor and clamps it to 1..4, then accumulates the drag into
 * pan and passes each axis through PhotoInspectionViewport.pan with the fitted image extent and
 * the new zoom.
 */
package com.lanvotro.competition

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.lanvotro.targetphoto.PhotoInspectionViewport

internal class CameraReviewTransformHandler(
    private val image: Bitmap,
    private val zoomState: MutableFloatState,
    private val panState: MutableState<Offset>,
) {
    private val zoom: Float get() = zoomState.floatValue
    private val pan: Offset get() = panState.value

    private fun setZoom(value: Float) {
        zoomState.floatValue = value
    }

    private fun setPan(value: Offset) {
        panState.value = value
    }

    suspend operator fun invoke(scope: PointerInputScope) {
        scope.detectTransformGestures { _, pan, gestureZoom, _ ->
            onGesture(scope, pan, gestureZoom)
        }
    }

    private fun onGesture(scope: PointerInputScope, pan: Offset, gestureZoom: Float) {
        // Zoom is written first because the pan calls below read the zoom getter; e.g. 3.5 times
        // 1.5 gives 5.25, clamped to 4.
        setZoom((zoom * gestureZoom).coerceIn(1f, 4f))
        // Scale that fits the whole bitmap inside the surface; e.g. a 1080x1920 surface and
        // 3000x4000 photo give min(0.36, 0.48) = 0.36.
        val baseScale = minOf(
            scope.size.width.toFloat() / image.width,
            scope.size.height.toFloat() / image.height,
        )
        setPan(
            Offset(
                PhotoInspectionViewport.pan(this.pan.x + pan.x, image.width * baseScale, zoom),
                PhotoInspectionViewport.pan(this.pan.y + pan.y, image.height * baseScale, zoom),
            ),
        )
    }
}
