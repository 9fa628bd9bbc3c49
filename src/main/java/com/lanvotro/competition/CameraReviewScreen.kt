package com.lanvotro.competition

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.lanvotro.competition.core.CameraReview
import com.lanvotro.competition.core.CameraTarget
import com.lanvotro.competition.core.CompetitionPhotoBatch
import com.lanvotro.competition.core.newID
import com.lanvotro.targetphoto.PhotoDraftSummary
import com.lanvotro.targetphoto.RegisteredTargetPhoto
import com.lanvotro.targetphoto.WholePhotoAcceptance
import kotlin.math.min

@Composable
fun CameraReviewScreen(requiredHits: Int, onApply: (CameraReview) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val bitmapState = remember { mutableStateOf<Bitmap?>(null) }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val result = remember { mutableStateOf<RegisteredTargetPhoto.Result?>(null) }
    val reviewedMarks = remember { mutableStateOf<List<ReviewedPhotoMark>>(emptyList()) }
    val selected = remember { mutableIntStateOf(0) }
    val roundsText = remember { mutableStateOf("") }
    val manualCorners = remember { mutableStateOf<List<Pair<Double, Double>>>(emptyList()) }
    val manualRegistration = remember { mutableStateOf(false) }
    val inspecting = remember { mutableStateOf(false) }
    val zoom = remember { mutableFloatStateOf(1f) }
    val pan = remember { mutableStateOf(Offset.Zero) }
    val photoGeneration = remember { mutableIntStateOf(0) }
    val captureUri = remember { mutableStateOf("") }
    val scanCache = remember { mutableStateOf(emptyMap<String, Int>()) }
    val batchId = remember { mutableStateOf(newID()) }
    val acceptedTargets = remember { mutableStateOf<List<CameraTarget>>(emptyList()) }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) load(uri) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok && captureUri.value.isNotBlank()) load(Uri.parse(captureUri.value))
        // Cleared whatever the outcome, so a later result never reloads an old capture.
        captureUri.value = ""
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            capture()
        } else {
            status.value = "Camera permission was not granted."
        }
    }

    // Only impacts that map into a scoring zone count toward this photo.
    val scorableMarks = reviewedMarks.value.filter { mapped(it) != null && zones(listOf(it)).singleOrNull() in setOf("A", "C", "D") }
    val scorableZones = zones(reviewedMarks.value).filter { it in setOf("A", "C", "D") }
    val coverage = PhotoDraftSummary.coverage(reviewedMarks.value.size, scorableZones.size, result.value?.limitReached == true)
    val projection = PhotoDraftSummary.project(result.value?.registration != null, scorableZones)
    // Null for blank, non-numeric, zero or over 999 entries, which leaves missing rounds at 0 and
    // shows misses as "pending".
    val roundsFired = roundsText.value.toIntOrNull()?.takeIf { it in 1..999 }
    // Clamped at 0 when scorable marks outnumber rounds fired. That case is flagged by a warning,
    // not by a negative count.
    val missingRounds = roundsFired?.let { (it - scorableMarks.size).coerceAtLeast(0) } ?: 0
    val allowed = policyAllows(roundsFired, scorableMarks)
    // Rounds from photos already retained in this batch plus this photo's typed count, or 0 while
    // that count is invalid. For example, two retained photos of 10 rounds each plus 8 typed gives
    // 28.
    val reviewedRounds = CompetitionPhotoBatch.retained(acceptedTargets.value, batchId.value).sumOf { it.counts.a + it.counts.c + it.counts.d + it.counts.misses } + (roundsFired ?: 0)
    val retained = CompetitionPhotoBatch.retained(acceptedTargets.value, batchId.value)
    val totalImpacts = retained.sumOf { it.shots.size } + reviewedMarks.value.size
    // Stays null ("pending") while this photo's missing count is unknown. Otherwise retained
    // misses and this photo's missing rounds are summed.
    val displayedMisses = WholePhotoAcceptance.displayedMissing(roundsFired, reviewedMarks.value.size, scorableZones.size, result.value?.limitReached == true)
        ?.let { missing -> retained.sumOf { it.counts.misses } + missing }

    // Back closes the whole screen. Accepted photos exist only in this screen's remembered state
    // and are dropped.
    BackHandler(onBack = onClose)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.competition_icon), contentDescription = null, modifier = Modifier.size(40.dp))
            Column { Text("DOWNRANGE", style = MaterialTheme.typography.titleLarge); Text("COMPETITION · PHOTO REVIEW", color = CompetitionColors.Cyan) }
        }
        Text("Automatic IPSC draft. Inspect and optionally correct marks; one Accept confirms the photo. Other target types require manual scoring.", color = CompetitionColors.Muted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PhotoReviewPrimary(onClick = { picker.launch("image/*") }, modifier = Modifier.weight(1f).heightIn(min = 48.dp), enabled = !busy.value) { Text("Choose photo") }
            PhotoReviewSecondary(onClick = {
                val has = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                if (has) capture() else permission.launch(Manifest.permission.CAMERA)
            }, modifier = Modifier.weight(1f).heightIn(min = 48.dp), enabled = !busy.value) { Text("Camera") }
        }
        projection?.let { value ->
            val missing = WholePhotoAcceptance.displayedMissing(roundsFired, reviewedMarks.value.size, scorableZones.size, result.value?.limitReached == true)
            Text("Provisional photo draft · A ${value.alpha} · C ${value.charlie} · D ${value.delta} · raw ${value.rawPoints} pts · minor · M ${missing?.toString() ?: "pending"}", color = CompetitionColors.Cyan)
            Text("Automatic estimate, not yet saved. Accept confirms the whole photo and its displayed missing rounds.", color = CompetitionColors.Muted)
            if (coverage.partial) {
                Text(
                    "Partial estimate · ${coverage.excluded} unscorable proposals excluded." +
                        if (result.value?.limitReached == true) " Detection limit reached; additional holes may be missing." else " Review their registration or remove them explicitly.",
                    color = CompetitionColors.Danger,
                )
            }
        }
        if (acceptedTargets.value.isNotEmpty()) {
            val rounds = acceptedTargets.value.sumOf { it.counts.a + it.counts.c + it.counts.d + it.counts.misses }
            Text("${rounds} stage rounds accepted from ${acceptedTargets.value.size} photo(s). Choose the next photo; Back cancels this local review.", color = CompetitionColors.Cyan)
        }
        // Shown in the danger colour while no registration exists.
        if (status.value.isNotBlank()) Text(status.value, color = if (result.value?.registration == null) CompetitionColors.Danger else CompetitionColors.Muted)
        bitmapState.value?.let { src ->
            PhotoReviewSecondary({ inspecting.value = true; zoom.floatValue = 1f; pan.value = Offset.Zero }, Modifier.fillMaxWidth()) { Text("Inspect read-only") }
            Canvas(
                Modifier.fillMaxWidth().aspectRatio(src.width.toFloat() / src.height)
                    .semantics { contentDescription = "Registered IPSC photo; selected impact highlighted" }
                    .pointerInput(src, reviewedMarks.value, result.value, manualRegistration.value, manualCorners.value, busy.value) {
                        detectTapGestures { tap ->
                            if (busy.value) return@detectTapGestures
                            // Taps are normalized to the canvas size, the same 0..1 space marks
                            // are stored in. For example, a tap at x = 270 on a 540 px wide canvas
                            // gives 0.5.
                            val x = (tap.x / size.width).toDouble()
                            val y = (tap.y / size.height).toDouble()
                            if (manualRegistration.value) {
                                // Only four corners are kept, in tap order; further taps are
                                // ignored until the mode is restarted.
                                if (manualCorners.value.size < 4) manualCorners.value = manualCorners.value + (x to y)
                            } else if (reviewedMarks.value.isNotEmpty()) {
                                // Picks the mark nearest the tap by squared distance in normalized
                                // 0..1 coordinates, with no maximum distance, so any tap selects
                                // some mark. On a non-square photo one normalized unit spans
                                // different pixel lengths horizontally and vertically, so
                                // "nearest" is not nearest in pixels.
                                selected.intValue = reviewedMarks.value.indices.minBy { index ->
                                    val mark = reviewedMarks.value[index]
                                    (mark.x - x) * (mark.x - x) + (mark.y - y) * (mark.y - y)
                                }
                            }
                        }
                    },
            ) {
                // The image is stretched to the canvas. The canvas aspect ratio is set from the
                // bitmap, so the photo is not distorted and normalized mark positions line up.
                drawImage(src.asImageBitmap(), dstSize = IntSize(size.width.toInt(), size.height.toInt()))
                reviewedMarks.value.forEachIndexed { index, mark ->
                    drawCircle(if (mark.confirmed) CompetitionColors.Cyan else Color.White, (if (index == selected.intValue) 10 else 6).dp.toPx(), Offset((mark.x * size.width).toFloat(), (mark.y * size.height).toFloat()), style = Stroke(2.dp.toPx()))
                }
                // Manual mode shows the tapped corners. Otherwise the detected landmarks are
                // shown, and nothing is shown when there is no registration.
                val corners = if (manualRegistration.value) manualCorners.value else result.value?.registration?.imageLandmarks?.map { it.x to it.y }.orEmpty()
                corners.forEach { (x, y) -> drawCircle(CompetitionColors.Cyan, 5.dp.toPx(), Offset((x * size.width).toFloat(), (y * size.height).toFloat())) }
            }
            if (inspecting.value) Dialog({ inspecting.value = false }, DialogProperties(usePlatformDefaultWidth = false)) {
                Column(Modifier.fillMaxSize().background(CompetitionColors.Background).statusBarsPadding().navigationBarsPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("PHOTO INSPECTION · ${(zoom.floatValue * 100).toInt()}%", color = CompetitionColors.Cyan)
                    Text("Read-only view. Pinch or drag to inspect; impacts cannot be added, removed or moved here.", color = CompetitionColors.Muted)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Zoom steps by 0.5 within 1x to 4x. Zooming out also recentres the photo.
                        PhotoReviewSecondary({ zoom.floatValue = (zoom.floatValue - 0.5f).coerceAtLeast(1f); pan.value = Offset.Zero }, Modifier.weight(1f), enabled = zoom.floatValue > 1f) { Text("Zoom −") }
                        PhotoReviewSecondary({ zoom.floatValue = (zoom.floatValue + 0.5f).coerceAtMost(4f) }, Modifier.weight(1f), enabled = zoom.floatValue < 4f) { Text("Zoom +") }
                        PhotoReviewSecondary({ zoom.floatValue = 1f; pan.value = Offset.Zero }, Modifier.weight(1f)) { Text("Reset") }
                    }
                    Box(Modifier.weight(1f).fillMaxWidth().clipToBounds(), contentAlignment = Alignment.Center) {
                        Canvas(
                            Modifier.fillMaxSize().clipToBounds()
                                .semantics { contentDescription = "Read-only zoomed target photograph" }
                                .pointerInput(src) {
                                    // Pinch zoom is held within 1x to 4x. Pan is not limited;
                                    // clipToBounds keeps drawing inside the box.
                                    detectTransformGestures { _, panChange, zoomChange, _ -> zoom.floatValue = (zoom.floatValue * zoomChange).coerceIn(1f, 4f); pan.value += panChange }
                                },
                        ) {
                            // Fit the photo inside the view, then apply the pan offset and zoom.
                            val fit = min(size.width / src.width, size.height / src.height)
                            val imageWidth = src.width * fit
                            val imageHeight = fit * src.height
                            withTransform({
                                translate((size.width - imageWidth) / 2f + pan.value.x, (size.height - imageHeight) / 2f + pan.value.y)
                                // Scaling about Offset.Zero runs after the translate, so zoom
                                // grows from the fitted image's top-left corner rather than the
                                // view centre.
                                scale(zoom.floatValue, zoom.floatValue, Offset.Zero)
                            }) {
                                drawImage(src.asImageBitmap(), dstSize = IntSize(imageWidth.toInt(), imageHeight.toInt()))
                                // Marks are scaled by the fitted image size inside the transform,
                                // so they follow pan and zoom, and their radius and stroke scale
                                // with zoom too.
                                reviewedMarks.value.map { Offset(it.x.toFloat(), it.y.toFloat()) }.forEach { point ->
                                    drawCircle(CompetitionColors.Cyan, 7.dp.toPx(), Offset(point.x * imageWidth, point.y * imageHeight), style = Stroke(2.dp.toPx()))
                                }
                            }
                        }
                    }
                    PhotoReviewPrimary({ inspecting.value = false }, Modifier.fillMaxWidth()) { Text("Done with photo") }
                }
            }
            if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            if (result.value?.limitReached == true) Text("120proposal limit reached. Additional holes may need manual review/addition.", color = CompetitionColors.Danger)
            PhotoReviewSecondary({
                // The first press enters manual mode and discards previous corners. Later presses
                // leave manual mode only once four corners are placed; with fewer they do nothing.
                if (!manualRegistration.value) {
                    manualRegistration.value = true
                    manualCorners.value = emptyList()
                } else if (manualCorners.value.size == 4) {
                    manualRegistration.value = false
                }
            }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(if (manualRegistration.value) "VALIDATE HEAD CORNERS" else "MANUALLY REGISTER FOUR HEAD CORNERS") }
            if (manualRegistration.value) Text("Tap top-left, top-right, bottom-right, bottom-left of the physical target HEAD. Contour validation is still required. ${manualCorners.value.size}/4")
            OutlinedTextField(roundsText.value, { roundsText.value = it }, Modifier.fillMaxWidth(), label = { Text("Rounds fired") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
            val missingWhenAccepted = WholePhotoAcceptance.displayedMissing(roundsFired, reviewedMarks.value.size, scorableZones.size, result.value?.limitReached == true)
            Text("${reviewedMarks.value.size} photo impacts · ${missingWhenAccepted?.toString() ?: "pending"} missing rounds when accepted", color = CompetitionColors.Cyan)
            if (reviewedMarks.value.isNotEmpty() && !manualRegistration.value) {
                // The stored selection can be stale after the list changes, so it is clamped here.
                // lastIndex is at least 0 because the list is non-empty.
                val index = selected.intValue.coerceIn(0, reviewedMarks.value.lastIndex)
                val mark = reviewedMarks.value[index]
                Text("Impact ${index + 1}/${reviewedMarks.value.size} · automatic draft")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PhotoReviewSecondary({ selected.intValue = (index - 1).coerceAtLeast(0) }, Modifier.weight(1f).heightIn(min = 48.dp), enabled = index > 0) { Text("Previous") }
                    PhotoReviewSecondary({ selected.intValue = (index + 1).coerceAtMost(reviewedMarks.value.lastIndex) }, Modifier.weight(1f).heightIn(min = 48.dp), enabled = index < reviewedMarks.value.lastIndex) { Text("Next") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PhotoReviewSecondary({
                        reviewedMarks.value = reviewedMarks.value.filterIndexed { i, _ -> i != index }
                        // After removal the same index points at the following mark, or at the new
                        // last one. If the list becomes empty, lastIndex is -1, so the index is
                        // held at 0.
                        selected.intValue = index.coerceAtMost(reviewedMarks.value.lastIndex.coerceAtLeast(0))
                    }, Modifier.weight(1f).heightIn(min = 48.dp)) { Text("Remove") }
                    PhotoReviewSecondary({
                        // Adds a second copy of the selected mark at the same spot. It is capped
                        // at 999 marks, the same upper bound as rounds fired, and offered only
                        // when mapped(mark) is non-null.
                        reviewedMarks.value = reviewedMarks.value + mark
                        selected.intValue = reviewedMarks.value.lastIndex
                    }, Modifier.weight(1f).heightIn(min = 48.dp), enabled = reviewedMarks.value.size < 999 && mapped(mark) != null) { Text("Double hit") }
                }
            }
            // This is only a warning; rounds are not trimmed and the required total is unchanged.
            if (reviewedRounds > requiredHits) Text("Reviewed photos exceed the configured stage total. Correct the photo counts; no stage budget is changed.", color = CompetitionColors.Danger)
            if (roundsFired != null && scorableMarks.size > roundsFired) Text("Detected impacts exceed rounds fired. Nothing has been truncated; correct the count or marks.", color = CompetitionColors.Danger)
            Text("$reviewedRounds / $requiredHits stage rounds reviewed across photos. Each photo has its own explicit count.", color = CompetitionColors.Muted)
            PhotoReviewSecondary({
                // The policy is checked again at click time, because the enabled flag was computed
                // when the screen last composed.
                if (policyAllows(roundsFired, scorableMarks)) {
                    // The accepted target replaces its entry in the batch, then every per-photo
                    // field is cleared so the next photo starts empty while the batch id is kept.
                    acceptedTargets.value = CompetitionPhotoBatch.replacing(acceptedTargets.value, observation(scorableMarks, missingRounds).targets.single())
                    photoGeneration.intValue = photoGeneration.intValue + 1
                    bitmapState.value = null
                    result.value = null
                    reviewedMarks.value = emptyList()
                    roundsText.value = ""
                    manualCorners.value = emptyList()
                    manualRegistration.value = false
                }
            }, Modifier.fillMaxWidth(), enabled = allowed && reviewedRounds < requiredHits && acceptedTargets.value.size < 19) { Text("Accept photo and choose next") }
            PhotoReviewPrimary({
                if (policyAllows(roundsFired, scorableMarks)) onApply(observation(scorableMarks, missingRounds))
            }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("camera-accept"), enabled = allowed && reviewedRounds == requiredHits) { Text("Accept · $totalImpacts impacts · M ${displayedMisses?.toString() ?: "pending"}") }
        }
        TextButton(onClose, Modifier.heightIn(min = 48.dp)) { Text("Cancel") }
    }
}
