/*
 * Covers the scorecard's photo review. openReview seeds a one-stage match and opens the review,
 * and photo draws a synthetic target with holes and saves it as a JPEG. choose or capture hands
 * that file to the screen as a picker or camera result, and recognised waits for the first impact
 * before setting the rounds fired. The tests then edit marks, register the head by hand, zoom the
 * read-only view and accept photos into the score, checking hit counts, misses and the exported
 * review.
 */
package com.lanvotro.competition

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.lanvotro.competition.core.CompetitionData
import com.lanvotro.competition.core.CompetitionJson
import com.lanvotro.competition.core.Person
import com.lanvotro.competition.core.Stage
import com.lanvotro.targetphoto.RegisteredTargetPhoto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Job 8: photos chosen on a scorecard are recognised, reviewed and accepted into the score. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoReviewTest {
    @get:Rule(order = 0) val fresh = FreshProcessState()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[CompetitionVM::class.java]
    /**
     * The test rule's unconfined dispatcher continues the screen's photo work on worker threads, so
     * this polls with pauses instead of measuring the screen on the main thread all the while.
     */
    private fun await(text: String) {
        // 150 polls 200 ms apart give up after about 30 seconds.
        repeat(150) {
            Thread.sleep(200)
            if (rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()) return
        }
        throw AssertionError("\"$text\" never appeared")
    }
    private fun tap(text: String) = rule.onAllNodesWithText(text)[0].performScrollTo().performClick()

    private fun openReview(requiredHits: Int) {
        rule.runOnUiThread {
            vm.change {
                CompetitionData("Club match", stages = listOf(Stage(name = "Stage 1", requiredHits = requiredHits, rounds = requiredHits, maximumPoints = 20.0)),
                    people = listOf(Person(name = "Ann", squad = "Alpha")))
            }
        }
        rule.onNode(hasText("Stages")).performClick()
        tap("Score stage")
        tap("Open scorecard")
        tap("Review shot photos")
    }

    /** An IPSC-shaped cardboard target on a plain blue background, with dark holes at target coordinates. */
    private fun photo(name: String, holes: List<Pair<Double, Double>>): Uri {
        // Target coordinates 0..1 map to x = 30 + 480t and y = 50 + 800t, which leaves 30 px at
        // each side and 50 px at top and bottom of the 540 × 900 picture; a hole at (0.5, 0.45)
        // lands at (270, 410).
        val bitmap = Bitmap.createBitmap(540, 900, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(android.graphics.Color.rgb(60, 90, 140))
        fun x(t: Double) = (30 + t * 480).toFloat()
        fun y(t: Double) = (50 + t * 800).toFloat()
        val outline = Path()
        // The outline is traced point by point in the same mapping, closed, and filled in a
        // cardboard colour over the blue background.
        RegisteredTargetPhoto.physicalOutline.forEachIndexed { i, p -> if (i == 0) outline.moveTo(x(p.x), y(p.y)) else outline.lineTo(x(p.x), y(p.y)) }
        outline.close()
        canvas.drawPath(outline, Paint().apply { color = android.graphics.Color.rgb(190, 160, 120) })
        val hole = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.rgb(30, 30, 30) }
        // Each hole is a filled dark circle with a radius of 5 px.
        holes.forEach { (tx, ty) -> canvas.drawCircle(x(tx), y(ty), 5f, hole) }
        val file = File(rule.activity.cacheDir, "$name.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // A file Uri in the cache folder, which choose passes on as is and capture copies from.
        return Uri.fromFile(file)
    }

    private fun choose(uri: Uri, rounds: Int) {
        tap("Choose photo")
        // The next activity started for a result must be the content picker; the test answers it
        // with the photo's Uri as the result data.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        recognised(rounds)
    }

    /** Takes the photo with the camera: the picture is written where the app's FileProvider points. */
    private fun capture(uri: Uri, rounds: Int) {
        // Granting the permission first means tapping Camera starts the capture instead of a
        // permission request, unlike the refused-camera test.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        tap("Camera")
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        @Suppress("DEPRECATION") val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The capture target must use the app's FileProvider authority.
        assertEquals("com.lanvotro.competition.files", output.authority)
        // The test acts as the camera: it writes the JPEG into the output Uri and returns
        // RESULT_OK with an empty Intent, so the picture exists only at that Uri.
        rule.activity.contentResolver.openOutputStream(output)!!.use { out -> File(uri.path!!).inputStream().use { it.copyTo(out) } }
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        recognised(rounds)
    }

    private fun recognised(rounds: Int) {
        // Waiting for the Impact 1/ label puts the recognised marks on screen before the round
        // count is typed.
        await("Impact 1/")
        rule.onNode(hasSetTextAction() and hasText("Rounds fired")).performScrollTo().performTextReplacement(rounds.toString())
    }

    @Test fun photoIsRecognisedReviewedAndSavedOnTheScorecard() {
        openReview(3)
        // Three holes with 3 rounds fired; the summary line below expects no missing rounds.
        choose(photo("one", listOf(0.5 to 0.45, 0.27 to 0.45, 0.12 to 0.5)), 3)
        rule.onNodeWithText("3 photo impacts · 0 missing rounds when accepted").performScrollTo()
        // a tap on bare cardboard adds a manual mark, and a double hit a copy with its own id; Remove takes each away
        val canvas = rule.onNodeWithContentDescription("Registered IPSC photo; selected impact highlighted")
        // The tap at (0.5, 0.75) of the canvas falls on bare cardboard, and the new mark becomes
        // impact 4 of 4.
        canvas.performScrollTo().performTouchInput { click(percentOffset(0.5f, 0.75f)) }
        rule.onNodeWithText("Impact 4/4 · automatic draft").assertExists()
        tap("Remove")
        tap("Double hit")
        rule.onNodeWithText("Impact 4/4 · automatic draft").assertExists()
        tap("Remove")
        // four head corners tapped by hand register the photo again: misplaced ones are refused,
        // and a fifth tap moves the corner nearest to it
        val head = listOf(0.3585f to 0.1036f, 0.6415f to 0.1036f, 0.6415f to 0.2600f, 0.3585f to 0.2600f)
        // The first pass taps all four corners 0.06 lower and is refused. The second taps the
        // third corner at y 0.32, then a fifth tap at the true (0.6415, 0.26), 0.06 away, moves
        // that misplaced corner, after which the impact summary returns.
        for (taps in listOf(head.map { (x, y) -> x to y + 0.06f }, head.take(2) + (0.6415f to 0.32f) + head[3] + head[2])) {
            tap("MANUALLY REGISTER FOUR HEAD CORNERS")
            taps.forEach { (x, y) -> canvas.performScrollTo().performTouchInput { click(percentOffset(x, y)) } }
            tap("VALIDATE HEAD CORNERS")
            // The expected text follows from the tap count: four taps is the refused pass, five
            // the accepted one.
            await(if (taps.size == 4) "The head corners do not agree" else "3 photo impacts · 0 missing rounds when accepted")
        }
        rule.onNodeWithTag("camera-accept").performScrollTo().performClick()
        rule.onNodeWithText("3 / 3 hits accounted for · Pending").assertExists()
        val score = vm.data.scores.single()
        // The three holes count as one A, one C and one D with no misses, and the status reads
        // Pending.
        assertEquals(listOf(1, 1, 1, 0), listOf(score.a, score.c, score.d, score.misses))
        tap("Export saved review")
        val chooser = shadowOf(rule.activity).nextStartedActivity
        @Suppress("DEPRECATION") val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The exported text decodes to exactly the review saved with the score.
        assertEquals(score.cameraReview, CompetitionJson.decodeReview(text))
    }

    @Test fun twoPhotosAreAcceptedIntoOneStage() {
        openReview(5)
        choose(photo("first", listOf(0.5 to 0.45, 0.27 to 0.45)), 2)
        // the read-only inspection zooms by button and by pinch
        tap("Inspect read-only")
        rule.onNodeWithText("Zoom +").performClick()
        // One Zoom + step shows 150%.
        rule.onNodeWithText("PHOTO INSPECTION · 150%").assertExists()
        rule.onNodeWithText("Reset").performClick()
        rule.onNodeWithContentDescription("Read-only zoomed target photograph").performTouchInput {
            // The fingers spread from 20 px to 200 px apart around the centre, a tenfold spread,
            // yet the label expected afterwards is 400%.
            pinch(center - Offset(10f, 0f), center - Offset(100f, 0f), center + Offset(10f, 0f), center + Offset(100f, 0f))
        }
        rule.onNodeWithText("PHOTO INSPECTION · 400%").assertExists()
        rule.onNodeWithText("Done with photo").performClick()
        tap("Accept photo and choose next")
        // Accepting the first photo keeps its 2 rounds for the stage and asks for the next photo.
        rule.onNodeWithText("2 stage rounds accepted from 1 photo(s). Choose the next photo; Back cancels this local review.").assertExists()
        // three rounds on the second photo, taken with the camera, two holes: one miss
        capture(photo("second", listOf(0.5 to 0.1, 0.12 to 0.5)), 3)
        rule.onNodeWithTag("camera-accept").performScrollTo().performClick()
        val score = vm.data.scores.single()
        // Totals over both photos are 2 A, 1 C, 1 D and 1 miss, which make the 5 rounds fired: 2
        // on the first photo and 3 on the second.
        assertEquals(listOf(2, 1, 1, 1), listOf(score.a, score.c, score.d, score.misses))
        assertEquals(2, score.cameraReview!!.targets.size)
    }

    @Test fun refusedCameraAndUnreadablePhotoAreReported() {
        openReview(3)
        // Without a granted permission, Camera asks for the camera permission, which the test then
        // denies.
        tap("Camera")
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        rule.onNodeWithText("Camera permission was not granted.").assertExists()
        val junk = File(rule.activity.cacheDir, "notes.jpg").apply { writeText("not a photo") }
        tap("Choose photo")
        val pick = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(junk)))
        // A file that is not an image is reported, and no score is created.
        await("Could not open this photo")
        assertNull(vm.data.scores.firstOrNull())
    }
}
