package com.lanvotro.competition

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.core.content.FileProvider
import com.lanvotro.competition.core.CameraAlignment
import com.lanvotro.competition.core.CameraCounts
import com.lanvotro.competition.core.CameraReview
import com.lanvotro.competition.core.CameraShot
import com.lanvotro.competition.core.CameraTarget
import com.lanvotro.competition.core.CompetitionPhotoBatch
import com.lanvotro.competition.core.newID
import com.lanvotro.targetphoto.PhotoApplyPolicy
import com.lanvotro.targetphoto.RegisteredTargetPhoto
import com.lanvotro.targetphoto.WholePhotoAcceptance
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun load(scope: CoroutineScope, generation: MutableIntState, loading: MutableState<Boolean>, context: Context,
    identities: MutableState<Map<String, String>>, accepted: MutableState<List<CameraTarget>>,
    targetID: MutableState<String>, photo: MutableState<Bitmap?>, zoom: MutableFloatState,
    pan: MutableState<Offset>, expected: MutableState<String>, corners: MutableState<List<Pair<Double, Double>>>,
    replacing: MutableState<Boolean>, result: MutableState<RegisteredTargetPhoto.Result?>,
    marks: MutableState<List<ReviewedPhotoMark>>, selected: MutableIntState,
    message: MutableState<String>, uri: Uri) {
    // The ticket is taken before launching, so a later call always supersedes this one even if
    // both are still reading files.
    val ticket = generation.intValue + 1
    generation.intValue = ticket
    scope.launch {
        loading.value = true
        try {
            val bitmap = withContext(Dispatchers.IO) { loadPhotoImage(context, uri) }
            val identity = withContext(Dispatchers.Default) { photoIdentity(bitmap) }
            // A newer load has started since this one; its results win.
            if (generation.intValue != ticket) return@launch
            // Keep only identities whose target is still among the accepted photos.
            val nextIdentities = identities.value.filterValues { value -> accepted.value.any { it.targetID == value } }
            // If the same photo was loaded before and its target is still accepted, its target ID
            // is reused. Otherwise a fresh ID starts a new target.
            targetID.value = nextIdentities[identity] ?: newID()
            identities.value = nextIdentities + (identity to targetID.value)
            photo.value = bitmap
            zoom.floatValue = 1f
            pan.value = Offset.Zero
            expected.value = ""
            corners.value = emptyList()
            replacing.value = false
            // On success, loading is not cleared here and is handed on to recognition together
            // with the same generation.
            recognize(scope, generation, loading, result, marks, photo, selected, message, bitmap)
        } catch (e: Exception) {
            message.value = "Could not open this photo"
            loading.value = false
        }
    }
}

private fun capture(context: Context, launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    pending: MutableState<String?>, message: MutableState<String>) {
    runCatching {
        val cameraDirectory = File(context.cacheDir, "camera").apply { mkdirs() }
        // The authority must match the FileProvider declared for this package. Any failure here,
        // including temp-file creation, falls through to the message below.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files",
            File.createTempFile("target-", ".jpg", cameraDirectory))
        // The URI is recorded before launching because the launcher's result is only a Boolean and
        // does not say which file was written.
        pending.value = uri.toString()
        launcher.launch(uri)
    }.onFailure {
        message.value = "Camera unavailable. Choose an existing photo."
    }
}

private fun mapped(result: MutableState<RegisteredTargetPhoto.Result?>, mark: ReviewedPhotoMark): RegisteredTargetPhoto.Point? =
    result.value?.registration?.scoringPoint(RegisteredTargetPhoto.Point(mark.x, mark.y, mark.radiusX, mark.radiusY))

/**
 * Marks that cannot be mapped are dropped, so the result may be shorter than marks.
 */
private fun zones(result: MutableState<RegisteredTargetPhoto.Result?>, marks: List<ReviewedPhotoMark>): List<String?> =
    marks.mapNotNull { mapped(result, it) }.map { CompetitionIpscGeometry.impactZone(it.x, it.y, it.radiusX ?: 0.0, it.radiusY ?: 0.0) }

private fun policyAllows(unreadable: Int?, marks: List<ReviewedPhotoMark>, accepted: Int,
    loading: MutableState<Boolean>, replacing: MutableState<Boolean>,
    result: MutableState<RegisteredTargetPhoto.Result?>, reviewed: MutableState<List<ReviewedPhotoMark>>,
    retained: MutableState<List<CameraTarget>>, targetID: MutableState<String>): Boolean {
    // Acceptance needs a finished, non-replacing load that produced a registration.
    val registered = !loading.value && !replacing.value && result.value?.registration != null
    val uncertain = reviewed.value.any { it.uncertain }
    val limitReached = result.value?.limitReached == true
    val existing = CompetitionPhotoBatch.retained(retained.value, targetID.value)
        .sumOf { it.counts.a + it.counts.c + it.counts.d + it.counts.misses }
    return WholePhotoAcceptance.permits(PhotoApplyPolicy.Input(registered, unreadable, reviewed.value.size, 0,
        marks.size, false, uncertain, false, limitReached, existing, accepted))
}

private fun observation(marks: List<ReviewedPhotoMark>, accepted: Int,
    result: MutableState<RegisteredTargetPhoto.Result?>, targetID: MutableState<String>): CameraReview {
    // This throws if any mark cannot be mapped, so it relies on a registration being present, as
    // policyAllows requires.
    val shots = marks.map { mark ->
        val point = checkNotNull(mapped(result, mark))
        val zone = CompetitionIpscGeometry.impactZone(point.x, point.y, point.radiusX ?: 0.0, point.radiusY ?: 0.0)
        // Points are A=5, C=3, and 1 for anything else, including D or a null zone. For example,
        // A, C and D marks give 5+3+1=9.
        CameraShot(mark.id, point.x, point.y, point.radiusX ?: 0.0, point.radiusY ?: 0.0, zone,
            when (zone) {
                "A" -> 5
                "C" -> 3
                else -> 1
            }, null, "manual", listOf("whole_photo_accepted", mark.origin) +
                if (mark.uncertain) listOf("uncertainty_reviewed") else emptyList())
    }
    return CameraReview(targets = listOf(CameraTarget(targetID.value, CameraAlignment("four_corner_homography", true),
        shots, CameraCounts(shots.count { it.zone == "A" }, shots.count { it.zone == "C" },
            shots.count { it.zone == "D" }, accepted), false, true)))
}
