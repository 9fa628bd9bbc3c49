package com.lanvotro.competition

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.lanvotro.competition.core.CameraReview
import com.lanvotro.competition.core.CameraTarget
import com.lanvotro.competition.core.CompetitionPhotoBatch
import com.lanvotro.competition.core.newID
import com.lanvotro.targetphoto.RegisteredTargetPhoto
import com.lanvotro.targetphoto.WholePhotoAcceptance
import kotlinx.coroutines.CoroutineScope
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

private fun grantCameraAndCapture(
    context: Context,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    photoCaptureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    photoUri: MutableState<String>,
    policyForUri: MutableState<String>,
) {
    val granted = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED
    if (granted) {
        capture(context, photoCaptureLauncher, photoUri, policyForUri)
    } else {
        // Only asks for permission here; capture has to be started again once permission is
        // granted.
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }
}

// Switching into corner adjustment clears the previous read; leaving it re-reads once all four corners are set.
private fun onToggleAndRecognize(
    bitmap: Bitmap,
    adjustingCorners: MutableState<Boolean>,
    reviewedCorners: MutableState<List<Pair<Double, Double>>>,
    registeredResult: MutableState<RegisteredTargetPhoto.Result?>,
    reviewedMarks: MutableState<List<ReviewedPhotoMark>>,
    scope: CoroutineScope,
    selectedIndex: MutableIntState,
    loading: MutableState<Boolean>,
    errorForUri: MutableState<String>,
    effectRevision: MutableIntState,
    message: MutableState<String>,
) {
    adjustingCorners.value = !adjustingCorners.value
    if (adjustingCorners.value) {
        // Entering adjustment discards corners, the registered result and marks, so nothing from
        // the old alignment survives.
        reviewedCorners.value = emptyList()
        registeredResult.value = null
        reviewedMarks.value = emptyList()
    } else if (reviewedCorners.value.size == 4) {
        recognize(
            scope,
            selectedIndex,
            loading,
            registeredResult,
            reviewedMarks,
            errorForUri,
            effectRevision,
            message,
            bitmap,
            reviewedCorners.value,
        )
    }
}

private fun removeMarkAt(
    index: Int,
    reviewedMarks: MutableState<List<ReviewedPhotoMark>>,
    selectedIndex: MutableIntState,
) {
    reviewedMarks.value = reviewedMarks.value.filterIndexed { markIndex, _ -> markIndex != index }
    // Keeps the same index selected, or the new last mark; an empty list selects 0. Removing index
    // 2 of 3 selects 1.
    selectedIndex.intValue = (reviewedMarks.value.lastIndex).coerceAtLeast(0).coerceAtMost(index)
}

private fun addDuplicateMark(
    mark: ReviewedPhotoMark,
    reviewedMarks: MutableState<List<ReviewedPhotoMark>>,
    selectedIndex: MutableIntState,
) {
    // The copy gets a fresh id so the overlap check treats it as a separate mark; it starts
    // unconfirmed with zero radius.
    reviewedMarks.value = reviewedMarks.value + mark.copy(
        id = newID(),
        confirmed = false,
        radiusX = 0.0,
        radiusY = 0.0,
        duplicateOverlapConfirmed = true,
        duplicateReason = "explicit_overlap",
    )
    selectedIndex.intValue = reviewedMarks.value.lastIndex
}

@Composable
private fun RowScope.acceptCountLabel(
    requiredHits: Int?,
    photoMarks: List<ReviewedPhotoMark>,
    reviewedMarks: MutableState<List<ReviewedPhotoMark>>,
    registeredResult: MutableState<RegisteredTargetPhoto.Result?>,
) {
    val hits = reviewedMarks.value.size
    val misses = WholePhotoAcceptance.displayedMissing(
        requiredHits,
        reviewedMarks.value.size,
        photoMarks.size,
        registeredResult.value?.limitReached == true,
    )
    // Null misses show as PENDING.
    Text("ACCEPT $hits HITS + ${misses ?: "PENDING"} MISSES \u00b7 ADD ANOTHER")
}

private fun ColumnScope.applyReviewedPhoto(
    stage: Int,
    onApplyPhoto: (CameraReview) -> Unit,
    requiredHits: Int?,
    photoMarks: List<ReviewedPhotoMark>,
    policyAcknowledged: MutableState<Boolean>,
    missedAcknowledged: MutableState<Boolean>,
    registeredResult: MutableState<RegisteredTargetPhoto.Result?>,
    reviewedMarks: MutableState<List<ReviewedPhotoMark>>,
    targets: MutableState<List<CameraTarget>>,
    errorForUri: MutableState<String>,
    auditRevision: Int,
    message: MutableState<String>,
) {
    // A failed check or any thrown error, including single() not finding exactly one target, ends
    // in the message below and nothing is applied.
    runCatching {
        check(
            policyAllows(
                requiredHits, photoMarks, stage, policyAcknowledged, missedAcknowledged,
                registeredResult, reviewedMarks, targets, errorForUri
            )
        )
        val reviewed = observation(photoMarks, auditRevision, registeredResult, errorForUri)
        val updated = CompetitionPhotoBatch.replacing(targets.value, reviewed.targets.single())
        val review = CameraReview(
            targets = updated,
        )
        check(CompetitionPhotoBatch.readyForStage(review, stage))
        onApplyPhoto(review)
    }.onFailure {
        message.value =
            "Photo not applied. The stage/card changed or saving failed. Review and previous values are retained."
    }
}

@Composable
private fun RowScope.acceptAndSaveLabel(hits: Int, misses: Int?) {
    Text("ACCEPT & SAVE \u00b7 $hits HITS + ${misses ?: "PENDING"} MISSES")
}

// Decodes a downsampled copy (long side about 1800 px) and applies the EXIF orientation.
internal fun decodeCompetitionPhoto(context: Context, uri: Uri): Bitmap {
    val bounds = BitmapFactory.Options()
    bounds.inJustDecodeBounds = true
    context.contentResolver.openInputStream(uri)
        .use { BitmapFactory.decodeStream(it, null, bounds) }
    // Rejects empty or unreadable headers and anything over 200 million pixels before a full
    // decode is tried.
    require(bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outWidth.toLong() * bounds.outHeight <= 200_000_000L) { "Unsupported image dimensions" }
    val options = BitmapFactory.Options()
    // Sample size from the long side, at least 1: 4000x3000 gives ceil(4000 / 1800) = 3. The
    // decoder may round this down to a power of two, so the long side can come out above 1800.
    options.inSampleSize = maxOf(
        1,
        ceil(maxOf(bounds.outWidth, bounds.outHeight) / 1_800.0).toInt()
    )
    val decoded = context.contentResolver.openInputStream(uri)
        .use { BitmapFactory.decodeStream(it, null, options) }
        ?: error("Unreadable image")
    // The stream is opened a third time because the earlier decodes consumed theirs; ExifInterface
    // needs its own from the start.
    val orientation =
        context.contentResolver.openInputStream(uri).use {
            ExifInterface(it!!).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
        }
    val matrix = Matrix()
    when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
        // A -90 rotation is the same turn as 270 degrees.
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
        ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
    }
    // Orientations not listed, including normal, keep the identity matrix, so the bitmap is only
    // copied.
    return Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
}

private fun competitionCrop(bitmap: Bitmap, zoom: Float, panX: Float, panY: Float): Bitmap {
    val cropWidth =
        maxOf(1, (minOf(bitmap.width.toDouble(), bitmap.height * 0.6) / zoom).roundToInt())
    val cropHeight =
        maxOf(1, minOf(bitmap.height, (cropWidth / 0.6).roundToInt()))
    // Pan values pick a fraction of the spare width or height; clamping keeps the crop inside the
    // bitmap.
    val left = (((bitmap.width - cropWidth) * panX).roundToInt()).coerceIn(0, bitmap.width - cropWidth)
    val top =
        (((bitmap.height - cropHeight) * panY).roundToInt()).coerceIn(0, bitmap.height - cropHeight)
    return Bitmap.createBitmap(bitmap, left, top, cropWidth, cropHeight)
}

// Even-odd ray casting test for a point inside a polygon given as [x, y] pairs.
private fun competitionInside(x: Double, y: Double, p: List<List<Double>>): Boolean {
    var inside = false
    var j = p.lastIndex
    for (i in p.indices) {
        // The first test short-circuits, so the division only runs when the edge's two y values
        // differ.
        if (((p[i][1] > y) != (p[j][1] > y)) &&
            x < (p[j][0] - p[i][0]) * (y - p[i][1]) / (p[j][1] - p[i][1]) + p[i][0]
        ) inside = !inside
        j = i
    }
    return inside
}

private fun competitionZone(x: Double, y: Double): String {
    val g = CameraTarget.guideGeometry
    return when {
        // A is tested before C, so a point inside both polygons counts as A.
        competitionInside(x, y, g.getValue("headA")) || competitionInside(x, y, g.getValue("bodyA")) -> "A"
        competitionInside(x, y, g.getValue("headC")) || competitionInside(x, y, g.getValue("bodyC")) -> "C"
        else -> "D"
    }
}

// Flags marks that overlap another mark, or whose outline (sampled at 64 points) touches more than one zone.
private fun competitionReviewReasons(mark: ReviewedPhotoMark, all: List<ReviewedPhotoMark>): List<String> {
    val reasons = mutableListOf<String>()
    // The separation is scaled by the summed radii on each axis; a result of 1 or less counts as
    // touching.
    if (all.any { it.id != mark.id && hypot((it.x - mark.x) / (it.radiusX + mark.radiusX), (it.y - mark.y) / (it.radiusY + mark.radiusY)) <= 1.0 }) reasons.add("overlap_review")
    val boundary = (0 until 64).map { i ->
        val a = 2 * PI * i / 64
        val x = mark.x + cos(a) * mark.radiusX
        val y = mark.y + sin(a) * mark.radiusY
        // "M" marks outline points outside the outer outline.
        if (!competitionInside(x, y, CameraTarget.guideGeometry.getValue("outer"))) "M" else competitionZone(x, y)
    }.toSet() + competitionZone(mark.x, mark.y)
    if (boundary.size > 1) reasons.add("boundary_line_break_review")
    return reasons
}

/**
 * Applies only when marks plus misses equal the required count exactly, and any misses have been
 * confirmed.
 */
fun competitionCameraCanApply(photoReady: Boolean, loading: Boolean, aligned: Boolean,
    reviewed: Boolean, allMarksConfirmed: Boolean, marked: Int, misses: Int?,
    requiredHits: Int, missingConfirmed: Boolean, observation: CameraReview): Boolean = photoReady &&
    !loading && aligned && reviewed && allMarksConfirmed &&
    requiredHits in 1..999 && misses != null && misses in 0..requiredHits &&
    marked + misses == requiredHits &&
    (misses == 0 || missingConfirmed) && observation.validReviewedObservation

private fun competitionSuggestHoles(bitmap: Bitmap): List<CompetitionPhotoImpact> {
    // 360x600 keeps the 0.6 crop ratio; other ratios are stretched.
    val w = 360; val h = 600
    val scaled = Bitmap.createScaledBitmap(bitmap, w, h, true)
    val p = IntArray(w * h); scaled.getPixels(p, 0, w, 0, 0, w, h)
    // Gray uses BT.601 luma weights on the red, green and blue channels.
    val gray = IntArray(p.size) { ((p[it] shr 16 and 255) * .299 + (p[it] shr 8 and 255) * .587 + (p[it] and 255) * .114).roundToInt() }
    return CompetitionImpactCandidates.detect(gray, w, h)
}

private fun competitionProposeCorners(bitmap: Bitmap): List<Pair<Double, Double>> {
    // Long side at most 240 and never enlarged: 1080x1800 gives scale 0.133 and 144x240.
    val scale = minOf(1.0, 240.0 / maxOf(bitmap.width, bitmap.height))
    val w = maxOf(1, (bitmap.width * scale).roundToInt()); val h = maxOf(1, (bitmap.height * scale).roundToInt())
    val small = Bitmap.createScaledBitmap(bitmap, w, h, true)
    val pixels = IntArray(w * h); small.getPixels(pixels, 0, w, 0, 0, w, h)
    return CompetitionCameraTargetProposal.find(pixels, w, h)
}
