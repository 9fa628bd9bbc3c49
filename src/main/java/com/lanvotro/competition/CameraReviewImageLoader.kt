/*
 * Wraps decodeCompetitionPhoto so a bitmap for a fixed context and URI loads with one call.
 */
package com.lanvotro.competition

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal class CameraReviewImageLoader(
    private val context: Context,
    private val uri: Uri,
) {
    fun load(): Bitmap = decodeCompetitionPhoto(context, uri)
}
