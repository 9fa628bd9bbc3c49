/*
 * Builds a photo review flow for IPSC targets in which a chosen or captured photo is decoded and
 * fingerprinted off the main thread, then passed to recognize together with the state holders for
 * the result and marks. All screen state lives in remember-ed holders inside CameraReviewScreen,
 * and the top-level helpers receive those holders and mutate them directly, so each recomposition
 * recomputes zones, counts and button states from them. Each photo gets a target ID, reused when
 * the same fingerprint returns while its target is still accepted. Photos are accepted one by one
 * into acceptedTargets until the stage total is reached, and then applyReviewedPhoto hands the
 * combined CameraReview to onApply. Below the screen sit image helpers for EXIF-aware decoding,
 * cropping, polygon zone tests, outline review reasons, downscaling and perspective warping,
 * followed by two button styles.
 */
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
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.lanvotro.competition.core.CameraAlignment
import com.lanvotro.competition.core.CameraCounts
import com.lanvotro.competition.core.CameraShot
import com.lanvotro.targetphoto.PhotoApplyPolicy
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.ui.text.style.TextAlign

/**
 * Screen for reviewing target photos against a stage that needs requiredHits rounds in total;
 * onApply receives the combined review only when the rounds reviewed across all photos equal
 * requiredHits exactly, and onClose serves both Cancel and the system back gesture.
 */
@Composable
fun CameraReviewScreen(requiredHits: Int, onApply: (CameraReview) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The decoded, orientation-corrected photo; while it is null the whole review section below
    // the header is not composed.
    val bitmapState = remember { mutableStateOf<Bitmap?>(null) }
    // True while a load or recognition is running; it disables the Choose photo and Camera buttons
    // and makes policyAllows refuse acceptance.
    val busy = remember { mutableStateOf(false) }
    // The last user-facing message, drawn in the danger colour whenever there is no registration.
    val status = remember { mutableStateOf("") }
    // The recognition outcome; a null registration inside it means the photo is unregistered, so
    // no mark can be mapped to a scoring point.
    val result = remember { mutableStateOf<RegisteredTargetPhoto.Result?>(null) }
    // Marks in normalized photo coordinates, where 0..1 spans the photo's width and height, as the
    // canvas draws them at mark.x * size.width.
    val reviewedMarks = remember { mutableStateOf<List<ReviewedPhotoMark>>(emptyList()) }
    // Selected mark index; it can point past the list after the marks are replaced, so readers
    // clamp it before use.
    val selected = remember { mutableIntStateOf(0) }
    // Raw text of the rounds-fired field; it is parsed and range-checked into roundsFired on every
    // recomposition.
    val roundsText = remember { mutableStateOf("") }
    // Manually tapped head corners as normalized (x, y) pairs, used for re-recognition only when
    // exactly four are present.
    val manualCorners = remember { mutableStateOf<List<Pair<Double, Double>>>(emptyList()) }
    val manualRegistration = remember { mutableStateOf(false) }
    val inspecting = remember { mutableStateOf(false) }
    // Inspection zoom factor; the buttons keep it between 1 and 4 in steps of 0.5.
    val zoom = remember { mutableFloatStateOf(1f) }
    val pan = remember { mutableStateOf(Offset.Zero) }
    // Load ticket counter: each load and each accepted photo increments it, so a load that
    // finishes after a newer load, or after an accept, discards its results.
    val photoGeneration = remember { mutableIntStateOf(0) }
    // Content URI string of the pending camera capture, set before the camera launches and cleared
    // when its result arrives.
    val captureUri = remember { mutableStateOf("") }
    // Maps a photo fingerprint to the target ID it was given, so loading the same photo again
    // reuses that ID.
    val scanCache = remember { mutableStateOf(emptyMap<String, String>()) }
    // Target ID for the photo under review, replaced by load for each new photo; accepted targets
    // with this ID are what retained works from.
    val batchId = remember { mutableStateOf(newID()) }
    val acceptedTargets = remember { mutableStateOf<List<CameraTarget>>(emptyList()) }

    // A null URI from a cancelled picker is ignored; otherwise every piece of screen state is
    // handed to load.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) load(scope, photoGeneration, busy, context, scanCache, acceptedTargets, batchId, bitmapState, zoom, pan, roundsText, manualCorners, manualRegistration, result, reviewedMarks, selected, status, uri) }
    // The capture loads only if the camera reports success and a pending URI exists; the URI is
    // cleared in every case so a later result cannot reuse it.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok && captureUri.value.isNotBlank()) load(scope, photoGeneration, busy, context, scanCache, acceptedTargets, batchId, bitmapState, zoom, pan, roundsText, manualCorners, manualRegistration, result, reviewedMarks, selected, status, Uri.parse(captureUri.value))
        captureUri.value = ""
    }
    // Capture starts only after the permission is granted; a refusal leaves a message and changes
    // nothing else.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            capture(context, camera, captureUri, status)
        } else {
            status.value = "Camera permission was not granted."
        }
    }

    // Only impacts that map into a scoring zone count toward this photo.
    val scorableMarks = reviewedMarks.value.filter { mapped(result, it) != null && zones(result, listOf(it)).singleOrNull() in setOf("A", "C", "D") }
    // Zones of the marks that map to a scoring point, keeping only A, C and D; marks that do not
    // map drop out before zoning, so the list can be shorter than reviewedMarks.
    val scorableZones = zones(result, reviewedMarks.value).filter { it in setOf("A", "C", "D") }
    // Compares the total number of marks with the scorable count, plus the limit flag, to drive
    // the partial-estimate warning shown with the projection.
    val coverage = PhotoDraftSummary.coverage(reviewedMarks.value.size, scorableZones.size, result.value?.limitReached == true)
    val projection = PhotoDraftSummary.project(result.value?.registration != null, scorableZones)
    // Example: "12" gives 12; blank text, non-digits, "0" and "1000" all give null, which keeps
    // the photo in the pending state.
    val roundsFired = roundsText.value.toIntOrNull()?.takeIf { it in 1..999 }
    // Example: 10 rounds fired with 8 scorable marks gives 2 missing; 8 rounds with 10 marks gives
    // 0 rather than -2; with no valid round count it is 0.
    val missingRounds = roundsFired?.let { (it - scorableMarks.size).coerceAtLeast(0) } ?: 0
    val allowed = policyAllows(roundsFired, scorableMarks, requiredHits, busy, manualRegistration, result, reviewedMarks, acceptedTargets, batchId)
    // Rounds already accepted for retained targets (A + C + D + misses each) plus this photo's
    // typed count; example: two retained photos of 10 rounds each plus 12 typed gives 32.
    val reviewedRounds = CompetitionPhotoBatch.retained(acceptedTargets.value, batchId.value).sumOf { it.counts.a + it.counts.c + it.counts.d + it.counts.misses } + (roundsFired ?: 0)
    val retained = CompetitionPhotoBatch.retained(acceptedTargets.value, batchId.value)
    // Impact count for the final Accept label: shots on retained targets plus every current mark,
    // including marks that do not map to a scoring zone.
    val totalImpacts = retained.sumOf { it.shots.size } + reviewedMarks.value.size
    // Missing rounds for this photo, as WholePhotoAcceptance reports them, plus the misses already
    // recorded on retained targets; a null result stays null and is shown as "pending".
    val displayedMisses = WholePhotoAcceptance.displayedMissing(roundsFired, reviewedMarks.value.size, scorableZones.size, result.value?.limitReached == true)
        ?.let { missing -> retained.sumOf { it.counts.misses } + missing }

    // System back behaves like Cancel: onClose runs, and photos accepted here are never passed to
    // onApply.
    BackHandler(onBack = onClose)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.competition_icon), contentDescription = null, modifier = Modifier.size(40.dp))
            Column { Text("DOWNRANGE", style = MaterialTheme.typography.titleLarge); Text("COMPETITION · PHOTO REVIEW", color = CompetitionColors.cyan) }
        }
        Text("Automatic IPSC draft. Inspect and optionally correct marks; one Accept confirms the photo. Other target types require manual scoring.", color = CompetitionColors.muted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PhotoReviewPrimary(onClick = { picker.launch("image/*") }, modifier = Modifier.weight(1f).heightIn(min = 48.dp), enabled = !busy.value) { Text("Choose photo") }
            // Checks the camera permission first; capture runs directly when it is granted,
            // otherwise the permission dialog runs first.
            PhotoReviewSecondary(onClick = {
                grantCameraAndCapture(context, permission, camera, captureUri, status)
            }, modifier = Modifier.weight(1f).heightIn(min = 48.dp), enabled = !busy.value) { Text("Camera") }
        }
        // The provisional line appears only when PhotoDraftSummary.project returns a projection,
        // given whether a registration exists and the scorable zones.
        projection?.let { value ->
            val missing = WholePhotoAcceptance.displayedMissing(roundsFired, reviewedMarks.value.size, scorableZones.size, result.value?.limitReached == true)
            Text("Provisional photo draft · A ${value.alpha} · C ${value.charlie} · D ${value.delta} · raw ${value.rawPoints} pts · minor · M ${missing?.toString() ?: "pending"}", color = CompetitionColors.cyan)
            Text("Automatic estimate, not yet saved. Accept confirms the whole photo and its displayed missing rounds.", color = CompetitionColors.muted)
            if (coverage.partial) {
                Text(
                    "Partial estimate · ${coverage.excluded} unscorable proposals excluded." +
                        if (result.value?.limitReached == true) " Detection limit reached; additional holes may be missing." else " Review their registration or remove them explicitly.",
                    color = CompetitionColors.danger,
                )
            }
        }
        // This total sums every accepted target, whereas reviewedRounds sums only those returned
        // by retained plus the current count.
        if (acceptedTargets.value.isNotEmpty()) {
            val rounds = acceptedTargets.value.sumOf { it.counts.a + it.counts.c + it.counts.d + it.counts.misses }
            Text("${rounds} stage rounds accepted from ${acceptedTargets.value.size} photo(s). Choose the next photo; Back cancels this local review.", color = CompetitionColors.cyan)
        }
        if (status.value.isNotBlank()) Text(status.value, color = if (result.value?.registration == null) CompetitionColors.danger else CompetitionColors.muted)
        bitmapState.value?.let { src ->
            PhotoReviewSecondary({ inspecting.value = true; zoom.floatValue = 1f; pan.value = Offset.Zero }, Modifier.fillMaxWidth()) { Text("Inspect read-only") }
            // The canvas takes the photo's aspect ratio, so normalized mark and corner coordinates
            // scale directly by the canvas size without distortion.
            Canvas(
                Modifier.fillMaxWidth().aspectRatio(src.width.toFloat() / src.height)
                    .semantics { contentDescription = "Registered IPSC photo; selected impact highlighted" }
                    .pointerInput(src) { CameraReviewTapHandler(busy, manualRegistration, manualCorners, reviewedMarks, selected, result, status)(this) },
            ) {
                drawImage(src.asImageBitmap(), dstSize = IntSize(size.width.toInt(), size.height.toInt()))
                // Confirmed marks are cyan and others white; the selected mark is drawn with a 10
                // dp ring, the rest with 6 dp.
                reviewedMarks.value.forEachIndexed { index, mark ->
                    drawCircle(if (mark.confirmed) CompetitionColors.cyan else Color.White, (if (index == selected.intValue) 10 else 6).dp.toPx(), Offset((mark.x * size.width).toFloat(), (mark.y * size.height).toFloat()), style = Stroke(2.dp.toPx()))
                }
                // While manually registering, the tapped corners are shown; otherwise the
                // registration's image landmarks are shown, or nothing if there is no
                // registration.
                val corners = if (manualRegistration.value) manualCorners.value else result.value?.registration?.imageLandmarks?.map { it.x to it.y }.orEmpty()
                corners.forEach { (x, y) -> drawCircle(CompetitionColors.cyan, 5.dp.toPx(), Offset((x * size.width).toFloat(), (y * size.height).toFloat())) }
            }
            // A full-screen dialog; dismissing it or pressing Done only clears inspecting, and
            // marks are never changed from here.
            if (inspecting.value) Dialog({ inspecting.value = false }, DialogProperties(usePlatformDefaultWidth = false)) {
                Column(Modifier.fillMaxSize().background(CompetitionColors.background).statusBarsPadding().navigationBarsPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("PHOTO INSPECTION · ${(zoom.floatValue * 100).toInt()}%", color = CompetitionColors.cyan)
                    Text("Read-only view. Pinch or drag to inspect; impacts cannot be added, removed or moved here.", color = CompetitionColors.muted)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Zooming out also resets the pan; zooming in keeps the current pan.
                        PhotoReviewSecondary({ zoom.floatValue = (zoom.floatValue - 0.5f).coerceAtLeast(1f); pan.value = Offset.Zero }, Modifier.weight(1f), enabled = zoom.floatValue > 1f) { Text("Zoom −") }
                        PhotoReviewSecondary({ zoom.floatValue = (zoom.floatValue + 0.5f).coerceAtMost(4f) }, Modifier.weight(1f), enabled = zoom.floatValue < 4f) { Text("Zoom +") }
                        PhotoReviewSecondary({ zoom.floatValue = 1f; pan.value = Offset.Zero }, Modifier.weight(1f)) { Text("Reset") }
                    }
                    // The box takes the height left after the header rows and button, and clips
                    // the zoomed image to that area.
                    Box(Modifier.weight(1f).fillMaxWidth().clipToBounds(), contentAlignment = Alignment.Center) {
                        Canvas(
                            Modifier.fillMaxSize().clipToBounds()
                                .semantics { contentDescription = "Read-only zoomed target photograph" }
                                .pointerInput(src) { CameraReviewTransformHandler(src, zoom, pan)(this) },
                        ) {
                            // Fit the photo inside the view, then apply the pan offset and zoom.
                            val fit = min(size.width / src.width, size.height / src.height)
                            // Example: a 4000×3000 photo in a 1000×1000 view gives fit = min(0.25,
                            // 0.333) = 0.25, so the image is drawn at 1000×750 and centered with a
                            // 125 px top offset.
                            val imageWidth = src.width * fit
                            val imageHeight = fit * src.height
                            // Translate comes first and scale is about Offset.Zero, so the image's
                            // top-left corner stays at the centered-plus-pan position while zoom
                            // enlarges it to the right and downward.
                            withTransform({
                                translate((size.width - imageWidth) / 2f + pan.value.x, (size.height - imageHeight) / 2f + pan.value.y)
                                scale(zoom.floatValue, zoom.floatValue, Offset.Zero)
                            }) {
                                drawImage(src.asImageBitmap(), dstSize = IntSize(imageWidth.toInt(), imageHeight.toInt()))
                                // Marks are drawn inside the transform at normalized position
                                // times the fitted image size, so they follow pan and zoom, and
                                // their 7 dp rings grow with zoom.
                                reviewedMarks.value.map { Offset(it.x.toFloat(), it.y.toFloat()) }.forEach { point ->
                                    drawCircle(CompetitionColors.cyan, 7.dp.toPx(), Offset(point.x * imageWidth, point.y * imageHeight), style = Stroke(2.dp.toPx()))
                                }
                            }
                        }
                    }
                    PhotoReviewPrimary({ inspecting.value = false }, Modifier.fillMaxWidth()) { Text("Done with photo") }
                }
            }
            if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            if (result.value?.limitReached == true) Text("120proposal limit reached. Additional holes may need manual review/addition.", color = CompetitionColors.danger)
            // Toggles manual corner registration; the guard keeps a press with fewer than four
            // corners from leaving manual mode.
            PhotoReviewSecondary({
                // The first press enters manual mode and discards previous corners. Later presses
                // leave manual mode and recognize with the corners only once four are placed;
                // with fewer they do nothing.
                if (!manualRegistration.value || manualCorners.value.size == 4) {
                    onToggleAndRecognize(src, manualRegistration, manualCorners, result, reviewedMarks, scope, selected, busy, bitmapState, photoGeneration, status)
                }
            }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(if (manualRegistration.value) "VALIDATE HEAD CORNERS" else "MANUALLY REGISTER FOUR HEAD CORNERS") }
            if (manualRegistration.value) Text("Tap top-left, top-right, bottom-right, bottom-left of the physical target HEAD. Contour validation is still required. ${manualCorners.value.size}/4")
            // Any text is accepted here; only values from 1 to 999 count as rounds fired.
            OutlinedTextField(roundsText.value, { roundsText.value = it }, Modifier.fillMaxWidth(), label = { Text("Rounds fired") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
            val missingWhenAccepted = WholePhotoAcceptance.displayedMissing(roundsFired, reviewedMarks.value.size, scorableZones.size, result.value?.limitReached == true)
            Text("${reviewedMarks.value.size} photo impacts · ${missingWhenAccepted?.toString() ?: "pending"} missing rounds when accepted", color = CompetitionColors.cyan)
            // Mark navigation and editing are hidden during manual registration, when the marks
            // have been cleared.
            if (reviewedMarks.value.isNotEmpty() && !manualRegistration.value) {
                // The clamp covers a stale selection after removal or a new recognition; lastIndex
                // is at least 0 because the list is non-empty here.
                val index = selected.intValue.coerceIn(0, reviewedMarks.value.lastIndex)
                val mark = reviewedMarks.value[index]
                Text("Impact ${index + 1}/${reviewedMarks.value.size} · automatic draft")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PhotoReviewSecondary({ selected.intValue = (index - 1).coerceAtLeast(0) }, Modifier.weight(1f).heightIn(min = 48.dp), enabled = index > 0) { Text("Previous") }
                    PhotoReviewSecondary({ selected.intValue = (index + 1).coerceAtMost(reviewedMarks.value.lastIndex) }, Modifier.weight(1f).heightIn(min = 48.dp), enabled = index < reviewedMarks.value.lastIndex) { Text("Next") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PhotoReviewSecondary({
                        // Removal never asks for confirmation and cannot be undone except by
                        // re-recognizing.
                        removeMarkAt(index, reviewedMarks, selected)
                    }, Modifier.weight(1f).heightIn(min = 48.dp)) { Text("Remove") }
                    PhotoReviewSecondary({
                        // Enabled only while there are fewer than 999 marks and the selected mark
                        // maps to a scoring point.
                        addDuplicateMark(mark, reviewedMarks, selected)
                    }, Modifier.weight(1f).heightIn(min = 48.dp), enabled = reviewedMarks.value.size < 999 && mapped(result, mark) != null) { Text("Double hit") }
                }
            }
            // Only a warning; acceptance is also blocked because the Accept buttons need
            // reviewedRounds below or equal to requiredHits.
            if (reviewedRounds > requiredHits) Text("Reviewed photos exceed the configured stage total. Correct the photo counts; no stage budget is changed.", color = CompetitionColors.danger)
            if (roundsFired != null && scorableMarks.size > roundsFired) Text("Detected impacts exceed rounds fired. Nothing has been truncated; correct the count or marks.", color = CompetitionColors.danger)
            Text("$reviewedRounds / $requiredHits stage rounds reviewed across photos. Each photo has its own explicit count.", color = CompetitionColors.muted)
            // Re-checks the policy at click time, stores this photo's single target into
            // acceptedTargets through CompetitionPhotoBatch.replacing, then clears the photo state
            // for the next one; bumping photoGeneration makes any load still in flight drop its
            // results.
            PhotoReviewSecondary({
                if (policyAllows(roundsFired, scorableMarks, requiredHits, busy, manualRegistration, result, reviewedMarks, acceptedTargets, batchId)) {
                    acceptedTargets.value = CompetitionPhotoBatch.replacing(acceptedTargets.value, observation(scorableMarks, missingRounds, result, batchId).targets.single())
                    photoGeneration.intValue = photoGeneration.intValue + 1
                    bitmapState.value = null
                    result.value = null
                    reviewedMarks.value = emptyList()
                    roundsText.value = ""
                    manualCorners.value = emptyList()
                    manualRegistration.value = false
                }
            }, Modifier.fillMaxWidth(), enabled = allowed && reviewedRounds < requiredHits && acceptedTargets.value.size < 19) { Text("Accept photo and choose next") }
            // The final Accept is enabled only when the rounds across retained photos plus this
            // photo's count equal requiredHits exactly; the intermediate Accept also needs fewer
            // than 19 accepted targets.
            PhotoReviewPrimary({
                applyReviewedPhoto(requiredHits, onApply, roundsFired, scorableMarks, busy, manualRegistration, result, reviewedMarks, acceptedTargets, batchId, missingRounds, status)
            }, Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("camera-accept"), enabled = allowed && reviewedRounds == requiredHits) { Text("Accept · $totalImpacts impacts · M ${displayedMisses?.toString() ?: "pending"}") }
        }
        // Cancel calls onClose without applying anything accepted so far.
        TextButton(onClose, Modifier.heightIn(min = 48.dp)) { Text("Cancel") }
    }
}

/**
 * Loads a photo in the background and resets the per-photo state; recognition runs only if no
 * newer load, or accept, has bumped the generation since this call began.
 */
private fun load(scope: CoroutineScope, generation: MutableIntState, loading: MutableState<Boolean>, context: Context,
    identities: MutableState<Map<String, String>>, accepted: MutableState<List<CameraTarget>>,
    targetID: MutableState<String>, photo: MutableState<Bitmap?>, zoom: MutableFloatState,
    pan: MutableState<Offset>, roundsText: MutableState<String>, corners: MutableState<List<Pair<Double, Double>>>,
    manualRegistration: MutableState<Boolean>, result: MutableState<RegisteredTargetPhoto.Result?>,
    marks: MutableState<List<ReviewedPhotoMark>>, selected: MutableIntState,
    message: MutableState<String>, uri: Uri) {
    // The ticket is taken synchronously, before the coroutine starts, so two quick picks get
    // distinct, increasing tickets.
    val ticket = generation.intValue + 1
    generation.intValue = ticket
    scope.launch {
        loading.value = true
        try {
            // Decoding runs on the IO dispatcher and fingerprinting on Default, keeping both off
            // the main thread.
            val bitmap = withContext(Dispatchers.IO) { CameraReviewImageLoader(context, uri).load() }
            val identity = withContext(Dispatchers.Default) { CameraReviewFingerprintTask(bitmap).identify() }
            // A newer load has started since this one; its results win.
            if (generation.intValue != ticket) return@launch
            // Keep only identities whose target is still among the accepted photos.
            val nextIdentities = identities.value.filterValues { value -> accepted.value.any { it.targetID == value } }
            // Example: a photo whose fingerprint maps to an accepted target "T1" gets targetID T1
            // again; an unseen fingerprint, or one whose target is no longer accepted, gets a
            // fresh ID.
            targetID.value = nextIdentities[identity] ?: newID()
            identities.value = nextIdentities + (identity to targetID.value)
            // The photo's rounds, corners, zoom and pan are reset here, but result and marks are
            // left to recognize.
            photo.value = bitmap
            zoom.floatValue = 1f
            pan.value = Offset.Zero
            roundsText.value = ""
            corners.value = emptyList()
            manualRegistration.value = false
            // Loading stays true here; recognize receives it together with the generation counter
            // and the result and mark holders.
            recognize(scope, generation, loading, result, marks, photo, selected, message, bitmap)
        } catch (e: Exception) {
            message.value = "Could not open this photo"
            loading.value = false
        }
    }
}

/**
 * Creates an empty JPEG in cache/camera, exposes it through the FileProvider authority packageName
 * + ".files", and records its URI before launching so the result callback can load it; any failure
 * along the way leaves only a message.
 */
private fun capture(context: Context, launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    pending: MutableState<String>, message: MutableState<String>) {
    runCatching {
        val cameraDirectory = File(context.cacheDir, "camera").apply { mkdirs() }
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files",
            File.createTempFile("target-", ".jpg", cameraDirectory))
        pending.value = uri.toString()
        launcher.launch(uri)
    }.onFailure {
        message.value = "Camera unavailable. Choose an existing photo."
    }
}

/**
 * Returns null when there is no result or no registration; otherwise converts the mark's photo
 * position and radii through the registration's scoringPoint.
 */
private fun mapped(result: MutableState<RegisteredTargetPhoto.Result?>, mark: ReviewedPhotoMark): RegisteredTargetPhoto.Point? =
    result.value?.registration?.scoringPoint(RegisteredTargetPhoto.Point(mark.x, mark.y, mark.radiusX, mark.radiusY))

/**
 * Marks that do not map are dropped before zoning, and missing radii are treated as 0.
 */
private fun zones(result: MutableState<RegisteredTargetPhoto.Result?>, marks: List<ReviewedPhotoMark>): List<String> =
    marks.mapNotNull { mapped(result, it) }.map { CompetitionIpscGeometry.impactZone(it.x, it.y, it.radiusX ?: 0.0, it.radiusY ?: 0.0) }

/**
 * Folds the screen state into a PhotoApplyPolicy.Input; rounds from targets returned by retained
 * count as existing, so the policy can weigh this photo against the stage total.
 */
private fun policyAllows(roundsFired: Int?, marks: List<ReviewedPhotoMark>, requiredHits: Int,
    loading: MutableState<Boolean>, manualRegistration: MutableState<Boolean>,
    result: MutableState<RegisteredTargetPhoto.Result?>, reviewed: MutableState<List<ReviewedPhotoMark>>,
    accepted: MutableState<List<CameraTarget>>, targetID: MutableState<String>): Boolean {
    // Acceptance needs a finished load, outside manual registration, that produced a registration.
    val registered = !loading.value && !manualRegistration.value && result.value?.registration != null
    // One uncertain mark is enough to set the uncertain input.
    val uncertain = reviewed.value.any { it.uncertain }
    val limitReached = result.value?.limitReached == true
    val existing = CompetitionPhotoBatch.retained(accepted.value, targetID.value)
        .sumOf { it.counts.a + it.counts.c + it.counts.d + it.counts.misses }
    return WholePhotoAcceptance.permits(PhotoApplyPolicy.Input(registered, roundsFired, reviewed.value.size, 0,
        marks.size, false, uncertain, false, limitReached, existing, requiredHits))
}

/**
 * Turns scorable marks into one CameraTarget for the current targetID; every mark must map,
 * because checkNotNull throws otherwise, and callers pass only scorable marks.
 */
private fun observation(marks: List<ReviewedPhotoMark>, misses: Int,
    result: MutableState<RegisteredTargetPhoto.Result?>, targetID: MutableState<String>): CameraReview {
    val shots = marks.map { mark ->
        val point = checkNotNull(mapped(result, mark))
        // Zone and points come from the mapped point: A scores 5, C scores 3 and any other zone 1;
        // example: marks in A, C, D and D with 2 misses give counts (1, 1, 2, 2) and 10 points.
        val zone = CompetitionIpscGeometry.impactZone(point.x, point.y, point.radiusX ?: 0.0, point.radiusY ?: 0.0)
        CameraShot(mark.id, point.x, point.y, point.radiusX ?: 0.0, point.radiusY ?: 0.0, zone,
            when (zone) {
                "A" -> 5
                "C" -> 3
                else -> 1
            }, null, "manual", listOf("whole_photo_accepted", mark.origin) +
                if (mark.uncertain) listOf("uncertainty_reviewed") else emptyList())
    }
    // Alignment is recorded as a four-corner homography and misses come from the caller, not from
    // the marks.
    return CameraReview(targets = listOf(CameraTarget(targetID.value, CameraAlignment("four_corner_homography", true),
        shots, CameraCounts(shots.count { it.zone == "A" }, shots.count { it.zone == "C" },
            shots.count { it.zone == "D" }, misses), false, true)))
}

/**
 * Starts capture immediately when the camera permission is already held; otherwise only the
 * permission request launches, and its callback starts capture.
 */
private fun grantCameraAndCapture(
    context: Context,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    photoCaptureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    photoUri: MutableState<String>,
    message: MutableState<String>,
) {
    val granted = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED
    if (granted) {
        capture(context, photoCaptureLauncher, photoUri, message)
    } else {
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
    photo: MutableState<Bitmap?>,
    generation: MutableIntState,
    message: MutableState<String>,
) {
    // Entering manual mode wipes the corners, result and marks, so the canvas shows only the newly
    // tapped corners; leaving it with four corners re-runs recognize using those corners.
    adjustingCorners.value = !adjustingCorners.value
    if (adjustingCorners.value) {
        reviewedCorners.value = emptyList()
        registeredResult.value = null
        reviewedMarks.value = emptyList()
    } else if (reviewedCorners.value.size == 4) {
        recognize(
            scope,
            generation,
            loading,
            registeredResult,
            reviewedMarks,
            photo,
            selectedIndex,
            message,
            bitmap,
            reviewedCorners.value,
        )
    }
}

/**
 * Drops the mark at index, then selects min(new lastIndex, index), floored at 0; example: removing
 * index 1 of 5 keeps index 1, which is the next mark, while removing index 4 of 5 selects 3, and
 * removing the only mark selects 0.
 */
private fun removeMarkAt(
    index: Int,
    reviewedMarks: MutableState<List<ReviewedPhotoMark>>,
    selectedIndex: MutableIntState,
) {
    reviewedMarks.value = reviewedMarks.value.filterIndexed { markIndex, _ -> markIndex != index }
    selectedIndex.intValue = (reviewedMarks.value.lastIndex).coerceAtLeast(0).coerceAtMost(index)
}

private fun addDuplicateMark(
    mark: ReviewedPhotoMark,
    reviewedMarks: MutableState<List<ReviewedPhotoMark>>,
    selectedIndex: MutableIntState,
) {
    // The duplicate has a fresh ID, is unconfirmed, has zero radii and the origin
    // "explicit_overlap"; it is appended at the end and becomes the selection.
    reviewedMarks.value = reviewedMarks.value + mark.copy(
        id = newID(),
        confirmed = false,
        radiusX = 0.0,
        radiusY = 0.0,
        origin = "explicit_overlap",
    )
    selectedIndex.intValue = reviewedMarks.value.lastIndex
}

/**
 * Label of all current marks as hits plus the displayed missing count, with photoMarks taken as
 * the scorable count; a null missing count reads PENDING.
 */
@Composable
private fun RowScope.acceptCountLabel(
    roundsFired: Int?,
    photoMarks: List<ReviewedPhotoMark>,
    reviewedMarks: MutableState<List<ReviewedPhotoMark>>,
    registeredResult: MutableState<RegisteredTargetPhoto.Result?>,
) {
    val hits = reviewedMarks.value.size
    val misses = WholePhotoAcceptance.displayedMissing(
        roundsFired,
        reviewedMarks.value.size,
        photoMarks.size,
        registeredResult.value?.limitReached == true,
    )
    Text("ACCEPT $hits HITS + ${misses ?: "PENDING"} MISSES \u00b7 ADD ANOTHER")
}

/**
 * Final apply: any failure, whether the policy check, an unmappable mark, the stage-readiness
 * check or onApplyPhoto itself, is caught, and only the message changes, so the review state
 * remains for another try.
 */
private fun ColumnScope.applyReviewedPhoto(
    requiredHits: Int,
    onApplyPhoto: (CameraReview) -> Unit,
    roundsFired: Int?,
    photoMarks: List<ReviewedPhotoMark>,
    loading: MutableState<Boolean>,
    manualRegistration: MutableState<Boolean>,
    registeredResult: MutableState<RegisteredTargetPhoto.Result?>,
    reviewedMarks: MutableState<List<ReviewedPhotoMark>>,
    targets: MutableState<List<CameraTarget>>,
    targetID: MutableState<String>,
    misses: Int,
    message: MutableState<String>,
) {
    runCatching {
        check(
            policyAllows(
                roundsFired, photoMarks, requiredHits, loading, manualRegistration,
                registeredResult, reviewedMarks, targets, targetID
            )
        )
        val reviewed = observation(photoMarks, misses, registeredResult, targetID)
        // The current photo's target is merged into the accepted list, so the review handed on
        // holds every accepted photo plus this one.
        val updated = CompetitionPhotoBatch.replacing(targets.value, reviewed.targets.single())
        val review = CameraReview(
            targets = updated,
        )
        // The combined review must pass CompetitionPhotoBatch.readyForStage for requiredHits
        // before onApplyPhoto is called.
        check(CompetitionPhotoBatch.readyForStage(review, requiredHits))
        onApplyPhoto(review)
    }.onFailure {
        message.value =
            "Photo not applied. The stage/card changed or saving failed. Review and previous values are retained."
    }
}

/**
 * Save label; a null misses value reads PENDING.
 */
@Composable
private fun RowScope.acceptAndSaveLabel(hits: Int, misses: Int?) {
    Text("ACCEPT & SAVE \u00b7 $hits HITS + ${misses ?: "PENDING"} MISSES")
}

// Decodes a downsampled copy (long side about 1800 px) and applies the EXIF orientation.
internal fun decodeCompetitionPhoto(context: Context, uri: Uri): Bitmap {
    // The first pass reads only the dimensions, without allocating pixels.
    val bounds = BitmapFactory.Options()
    bounds.inJustDecodeBounds = true
    context.contentResolver.openInputStream(uri)
        .use { BitmapFactory.decodeStream(it, null, bounds) }
    // Rejects images with no size or more than 200,000,000 pixels before any full decode.
    require(bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outWidth.toLong() * bounds.outHeight <= 200_000_000L) { "Unsupported image dimensions" }
    val options = BitmapFactory.Options()
    // Example: 4032×3024 gives ceil(4032 / 1800) = 3 as the requested sample size; images with a
    // long side up to 1800 px use 1.
    options.inSampleSize = maxOf(
        1,
        ceil(maxOf(bounds.outWidth, bounds.outHeight) / 1_800.0).toInt()
    )
    // The stream is reopened because the bounds pass consumed the first one; a null bitmap becomes
    // an "Unreadable image" error.
    val decoded = context.contentResolver.openInputStream(uri)
        .use { BitmapFactory.decodeStream(it, null, options) }
        ?: error("Unreadable image")
    // A third stream is opened for the EXIF orientation; a null stream throws through the !!
    // operator.
    val orientation =
        context.contentResolver.openInputStream(uri).use {
            ExifInterface(it!!).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
        }
    // Orientations not listed, including normal and undefined, leave the identity matrix, so the
    // copy below keeps the decoded orientation.
    val matrix = Matrix()
    when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
        // Transpose and transverse are a rotation followed by a horizontal mirror.
        ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
    }
    return Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
}

/**
 * Cuts a window with a 0.6 width-to-height ratio, shrunk by zoom and placed by pan fractions from
 * 0 to 1; example: 1800×1200 at zoom 1 gives 720×1200, and at zoom 2 gives 360×600, with panX 0.5
 * placing the first at left 540.
 */
private fun competitionCrop(bitmap: Bitmap, zoom: Float, panX: Float, panY: Float): Bitmap {
    val cropWidth =
        maxOf(1, (minOf(bitmap.width.toDouble(), bitmap.height * 0.6) / zoom).roundToInt())
    val cropHeight =
        maxOf(1, minOf(bitmap.height, (cropWidth / 0.6).roundToInt()))
    val left = (((bitmap.width - cropWidth) * panX).roundToInt()).coerceIn(0, bitmap.width - cropWidth)
    val top =
        (((bitmap.height - cropHeight) * panY).roundToInt()).coerceIn(0, bitmap.height - cropHeight)
    return Bitmap.createBitmap(bitmap, left, top, cropWidth, cropHeight)
}

// Even-odd ray casting test for a point inside a polygon given as [x, y] pairs.
private fun competitionInside(x: Double, y: Double, p: List<List<Double>>): Boolean {
    // j trails i by one vertex, wrapping from the last to the first, so each polygon edge is
    // tested once; an empty polygon gives false.
    var inside = false
    var j = p.lastIndex
    for (i in p.indices) {
        // Edges that do not straddle y are skipped, which also excludes horizontal edges and the
        // division by zero they would cause.
        if (((p[i][1] > y) != (p[j][1] > y)) &&
            x < (p[j][0] - p[i][0]) * (y - p[i][1]) / (p[j][1] - p[i][1]) + p[i][0]
        ) inside = !inside
        j = i
    }
    return inside
}

/**
 * A is tested before C, so a point inside both an A and a C outline scores A; every point outside
 * both, even off the target, is D. Missing geometry keys throw from getValue.
 */
private fun competitionZone(x: Double, y: Double): String {
    val g = CameraTarget.guideGeometry
    return when {
        competitionInside(x, y, g.getValue("headA")) || competitionInside(x, y, g.getValue("bodyA")) -> "A"
        competitionInside(x, y, g.getValue("headC")) || competitionInside(x, y, g.getValue("bodyC")) -> "C"
        else -> "D"
    }
}

// Flags marks that overlap another mark, or whose outline (sampled at 64 points) touches more than one zone.
private fun competitionReviewReasons(mark: ReviewedPhotoMark, all: List<ReviewedPhotoMark>): List<String> {
    val reasons = mutableListOf<String>()
    // Overlap uses the offset divided by the summed radii per axis; a value of 1.0 or less means
    // the two ellipses' centers lie within their combined radii.
    if (all.any { it.id != mark.id && hypot((it.x - mark.x) / (it.radiusX + mark.radiusX), (it.y - mark.y) / (it.radiusY + mark.radiusY)) <= 1.0 }) reasons.add("overlap_review")
    // Samples the mark's outline at 64 evenly spaced angles, labelling points outside the "outer"
    // outline M; with the center's zone added, any second distinct label flags a boundary case.
    val boundary = (0 until 64).map { i ->
        val a = 2 * PI * i / 64
        val x = mark.x + cos(a) * mark.radiusX
        val y = mark.y + sin(a) * mark.radiusY
        if (!competitionInside(x, y, CameraTarget.guideGeometry.getValue("outer"))) "M" else competitionZone(x, y)
    }.toSet() + competitionZone(mark.x, mark.y)
    if (boundary.size > 1) reasons.add("boundary_line_break_review")
    return reasons
}

/**
 * True only if every check holds: ready, not loading, aligned, reviewed and confirmed,
 * requiredHits in 1..999, misses known and within 0..requiredHits, marks plus misses equal to
 * requiredHits, non-zero misses confirmed, and a valid observation; example: 8 marks plus 2
 * confirmed misses passes for 10 required hits.
 */
fun competitionCameraCanApply(photoReady: Boolean, loading: Boolean, aligned: Boolean,
    reviewed: Boolean, allMarksConfirmed: Boolean, marked: Int, misses: Int?,
    requiredHits: Int, missingConfirmed: Boolean, observation: CameraReview): Boolean = photoReady &&
    !loading && aligned && reviewed && allMarksConfirmed &&
    requiredHits in 1..999 && misses != null && misses in 0..requiredHits &&
    marked + misses == requiredHits &&
    (misses == 0 || missingConfirmed) && observation.validReviewedObservation

private fun competitionSuggestHoles(bitmap: Bitmap): List<CompetitionPhotoImpact> {
    // The photo is stretched to a fixed 360×600 grid regardless of its aspect ratio before
    // detection.
    val w = 360; val h = 600
    val scaled = Bitmap.createScaledBitmap(bitmap, w, h, true)
    val p = IntArray(w * h); scaled.getPixels(p, 0, w, 0, 0, w, h)
    // Each ARGB pixel becomes a grey level using the 0.299, 0.587 and 0.114 weights for red, green
    // and blue, rounded to an integer.
    val gray = IntArray(p.size) { ((p[it] shr 16 and 255) * .299 + (p[it] shr 8 and 255) * .587 + (p[it] and 255) * .114).roundToInt() }
    return CompetitionImpactCandidates.detect(gray, w, h)
}

private fun competitionProposeCorners(bitmap: Bitmap): List<Pair<Double, Double>> {
    // Shrinks so the long side is at most 240 px and never enlarges; example: 4000×3000 gives
    // scale 0.06 and a 240×180 copy.
    val scale = minOf(1.0, 240.0 / maxOf(bitmap.width, bitmap.height))
    val w = maxOf(1, (bitmap.width * scale).roundToInt()); val h = maxOf(1, (bitmap.height * scale).roundToInt())
    val small = Bitmap.createScaledBitmap(bitmap, w, h, true)
    val pixels = IntArray(w * h); small.getPixels(pixels, 0, w, 0, 0, w, h)
    return CompetitionCameraTargetProposal.find(pixels, w, h)
}

// Photo review button composables and a helper that warps a photo onto the target frame.

private fun competitionPerspective(
    bitmap: Bitmap,
    corners: List<Pair<Double, Double>>,
): Bitmap? {
    // Corners are normalized to 0.0...1.0; scale them to the bitmap's pixels.
    if (!CompetitionCameraAlignmentQuad.valid(corners)) return null
    // Any failure, including setPolyToPoly rejecting the corners, yields null instead of throwing.
    return runCatching {
        // Normalized corners become pixel coordinates in the order given, which must match the
        // destination's top-left, top-right, bottom-right, bottom-left order.
        val source = corners.flatMap { listOf((it.first * bitmap.width).toFloat(), (it.second * bitmap.height).toFloat()) }.toFloatArray()
        val width = 600f
        val height = 1_000f
        // Fixed 600×1000 output with the corners inset 6% horizontally and 5.4% vertically, for
        // example top-left at (36, 54) and bottom-right at (564, 946).
        val destination = floatArrayOf(width * 0.06f, height * 0.054f, width * 0.94f, height * 0.054f, width * 0.94f, height * 0.946f, width * 0.06f, height * 0.946f)
        val matrix = Matrix()
        check(matrix.setPolyToPoly(source, 0, destination, 0, 4))
        val output = Bitmap.createBitmap(width.roundToInt(), height.roundToInt(), Bitmap.Config.ARGB_8888)
        // The black fill shows wherever the warped photo does not cover the output.
        Canvas(output).apply { drawColor(android.graphics.Color.BLACK); drawBitmap(bitmap, matrix, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)) }
        output
    }.getOrNull()
}

/**
 * Filled cyan button with at least 48 dp of height, muted colours when disabled, and centered
 * content text.
 */
@Composable
private fun PhotoReviewPrimary(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.heightIn(min = 48.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = CompetitionColors.cyan,
            contentColor = Color.Black,
            disabledContainerColor = CompetitionColors.raised,
            disabledContentColor = CompetitionColors.muted,
        ),
    ) { ProvideTextStyle(LocalTextStyle.current.copy(textAlign = TextAlign.Center)) { content() } }
}

/**
 * Outlined counterpart of PhotoReviewPrimary with the same height, shape and centered text, a
 * faint muted border and a half-transparent label when disabled.
 */
@Composable
private fun PhotoReviewSecondary(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.heightIn(min = 48.dp),
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, CompetitionColors.muted.copy(alpha = 0.45f)),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = CompetitionColors.background,
            contentColor = CompetitionColors.text,
            disabledContentColor = CompetitionColors.muted.copy(alpha = 0.50f),
        ),
    ) { ProvideTextStyle(LocalTextStyle.current.copy(textAlign = TextAlign.Center)) { content() } }
}
