/*
 * Identifies a bitmap through PhotoFingerprint, supplying its size and a callback that copies one
 * requested pixel row at a time.
 */
package com.lanvotro.competition

import android.graphics.Bitmap
import com.lanvotro.targetphoto.PhotoFingerprint

internal class CameraReviewFingerprintTask(private val image: Bitmap) {
    fun identify(): String =
        PhotoFingerprint.identify(image.width, image.height) { row, pixels ->
            image.getPixels(pixels, 0, image.width, 0, row, image.width, 1)
        }
}
