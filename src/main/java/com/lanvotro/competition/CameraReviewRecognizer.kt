/*
 * Scales a photo to a 540-pixel-wide working copy, reads its ARGB pixels and passes them, with
 * optional manual head points, to RegisteredTargetPhoto.recognize, freeing the copy afterwards.
 */
package com.lanvotro.competition

import android.graphics.Bitmap
import com.lanvotro.targetphoto.RegisteredTargetPhoto

internal class CameraReviewRecognizer(
    private val image: Bitmap,
    private val head: List<Pair<Double, Double>>?,
) {
    fun recognize(): RegisteredTargetPhoto.Result {
        require(image.width >= 360 && image.height >= 360) {
            "Use a clear full-target photo at least360pixels on each side."
        }
        // Keeps the aspect ratio but clamps height to 240..1080; e.g. 3000x4000 gives 720, while
        // 4000x1000 gives 135 and is raised to 240.
        val workingHeight = (image.height * 540.0 / image.width).toInt().coerceIn(240, 1080)
        val working = Bitmap.createScaledBitmap(image, 540, workingHeight, true)
        val rgba = IntArray(540 * workingHeight)
        working.getPixels(rgba, 0, 540, 0, 0, 540, workingHeight)
        return RegisteredTargetPhoto.recognize(
            argb = rgba,
            width = 540,
            height = workingHeight,
            manualHead = head?.map { RegisteredTargetPhoto.Point(it.first, it.second) },
        ).also {
            // createScaledBitmap can hand back the source itself, so only a distinct copy is
            // recycled and the caller's bitmap stays usable.
            if (working !== image) working.recycle()
        }
    }
}
