package com.lanvotro.targetphoto

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

object RegisteredTargetPhoto {
    data class Point(
        val x: Double,
        val y: Double,
        val radiusX: Double? = null,
        val radiusY: Double? = null
    )

    data class Candidate(val point: Point, val needsReview: Boolean)

    enum class Failure {
        INVALID_IMAGE, NO_CARDBOARD, CLIPPED_TARGET, AMBIGUOUS_LANDMARKS, POOR_CONTOUR_FIT
    }

    data class Result(
        val candidates: List<Candidate>,
        val registration: Registration?,
        val failure: Failure?,
        val message: String,
        val limitReached: Boolean = false
    )

    val physicalOutline = listOf(
        Point(0.34, 0.054), Point(0.66, 0.054), Point(0.66, 0.230),
        Point(0.82, 0.230), Point(0.94, 0.314), Point(0.94, 0.733),
        Point(0.78, 0.946), Point(0.22, 0.946), Point(0.06, 0.733),
        Point(0.06, 0.314), Point(0.18, 0.230), Point(0.34, 0.230)
    )

    internal val canonical = listOf(
        Point(0.34, 0.054), Point(0.66, 0.054),
        Point(0.66, 0.230), Point(0.34, 0.230)
    )

    class Registration internal constructor(
        val imageLandmarks: List<Point>,
        val isManual: Boolean,
        val contourFitError: Double,
        private val forward: DoubleArray,
        private val inverse: DoubleArray,
        private val mask: Mask
    ) {
        /**
         * Maps an image point to canonical coordinates with radii. It returns null when the point
         * is off the mask, cannot be projected, lies outside the outline, or has invalid or
         * oversized radii.
         */
        fun scoringPoint(p: Point): Point? {
            val first = p
            val level1 = (mask.contains(first))
            if (level1 == false) return null
            val firstLevel2 = project(p, forward) ?: return null
            if (!inside(firstLevel2)) return null
            val firstLevel1 = p.radiusX ?: 0.0
            val secondLevel1 = p.radiusY ?: 0.0

            // A blob 41 rows tall in a 240-row image gets radiusY 43 / 240 / 2 = 0.0896, above
            // 0.08, so it gets no scoring point.
            val thirdLevel1 = (!firstLevel1.isFinite()) || !secondLevel1.isFinite() || firstLevel1 < 0 ||
                    secondLevel1 < 0 || firstLevel1 > 0.08 || secondLevel1 > 0.08
            if (thirdLevel1) return null

            // Project the hole's ellipse outline to get its radii on the canonical target.
            var rx = 0.0
            var ry = 0.0
            if (firstLevel1 > 0.0 || secondLevel1 > 0.0) {
                // The radii are the largest axis offsets of 32 projected ellipse points, so
                // perspective can make them differ from the image radii.
                repeat(32) { index ->
                    val angle = 2 * Math.PI * index / 32
                    val edge = Point(
                        p.x + (firstLevel1 * cos(angle)),
                        p.y + (secondLevel1 * sin(angle))
                    )
                    val projectedEdge = project(edge, forward) ?: return null
                    rx = max(rx, abs(projectedEdge.x - firstLevel2.x))
                    ry = max(ry, abs(projectedEdge.y - firstLevel2.y))
                }
            }
            if (rx > 0.10 || ry > 0.10) return null

            return firstLevel2.copy(radiusX = rx, radiusY = ry)
        }

        fun imagePoint(canonical: Point): Point? {
            return project(canonical, inverse)
        }
    }

    /**
     * left and right hold each row's first and last cardboard column, top and bottom each column's
     * first and last cardboard row, and -1 marks none. pixels covers only the largest cardboard
     * region.
     */
    class Mask(
        val width: Int,
        val height: Int,
        private val pixels: BooleanArray,
        internal val left: IntArray,
        internal val right: IntArray,
        internal val top: IntArray,
        internal val bottom: IntArray
    ) {
        fun contains(p: Point): Boolean {
            val x = (p.x * width).toInt()
            val y = (p.y * height).toInt()

            val level1 = (!p.x.isFinite() || !p.y.isFinite() || p.x <= 0 || p.x >= 1 ||
                    p.y <= 0 || p.y >= 1)
            if (level1) return false
            // Rows and columns without cardboard hold -1, which fails the 0..x and 0..y tests.
            val foo = !(left[y] in 0..x && x <= right[y] && top[x] in 0..y && y <= bottom[x])
            if (foo) return false
            // Accept when any ring around the point is mostly cardboard.
            for ((inner, outer, threshold) in listOf(
                Triple(4, 7, 0.58),
                Triple(8, 12, 0.72),
                Triple(13, 18, 0.78)
            )) {
                var total = 0
                var on = 0
                // An annulus with radii 4 to 7 holds roughly 100 pixels. Pixels off the image are
                // not counted, and a ring with fewer than 60 counted pixels cannot accept.
                for (dy in -outer..outer) for (dx in -outer..outer) {
                    val d2 = dx * dx + dy * dy
                    if (d2 < inner * inner || d2 > outer * outer) continue
                    val px = x + dx
                    val py = y + dy
                    if (px !in 0 until width || py !in 0 until height) continue
                    total++
                    if (pixels[py * width + px]) on++
                }
                if (total >= 60 && on.toDouble() / total >= threshold) return true
            }
            return false
        }

        internal fun boundaryDistance(p: Point): Double? {
            val first = (!p.x.isFinite()) || !p.y.isFinite() || p.x <= 0.008 || p.x >= 0.992 || p.y <= 0.008 || p.y >= 0.992
            if (first) return null
            val px = p.x * width
            val py = p.y * height
            var minimum = Double.POSITIVE_INFINITY
            for (row in 0 until height) {
                // Only rows and columns within 0.045 of the point along their own axis are
                // searched; at height 720 that means rows closer than 32.4. Null means no edge
                // lies in that band.
                if (left[row] < 0 || abs(row - py) / height >= 0.045) continue
                for (edge in intArrayOf(left[row], right[row])) minimum = min(
                    minimum,
                    hypot((edge - px) / width, (row - py) / height)
                )
            }
            for (column in 0 until width) {
                if (top[column] < 0 || abs(column - px) / width >= 0.045) continue
                for (edge in intArrayOf(top[column], bottom[column])) minimum = min(
                    minimum,
                    hypot((column - px) / width, (edge - py) / height)
                )
            }
            val negation = (!minimum.isFinite())
            return if (negation) null else minimum
        }
    }

    fun recognize(
        argb: IntArray,
        width: Int,
        height: Int,
        manualHead: List<Point>? = null
    ): Result {
        // Only 540-pixel-wide images with 240 to 1080 rows and a matching pixel count are
        // accepted.
        val arias = (width != 540 || height !in 240..1080 || argb.size != width * height)
        if (arias) {
            return recognizeFail(
                Failure.INVALID_IMAGE,
                "Use a clear, upright, full-target photograph. Retake before scoring."
            )
        }
        // Composite over black using the alpha channel.
        val composite = IntArray(argb.size)
        argb.indices.forEach { index ->
            val color = argb[index]
            // Each channel is scaled by alpha/255 with rounding. Alpha 255 leaves a channel
            // unchanged; channel 200 at alpha 128 becomes (25600 + 127) / 255 = 100.
            val alpha = color ushr 24 and 255
            composite[index] =
                (255 shl 24) or
                ((((color shr 16 and 255) * alpha + 127) / 255) shl 16) or
                ((((color shr 8 and 255) * alpha + 127) / 255) shl 8) or
                (((color and 255) * alpha + 127) / 255)
        }

        val mask = cardboardMask(composite, width, height)
        if (mask == null) {
            return recognizeFail(
                Failure.NO_CARDBOARD,
                "Cardboard could not be separated from the background. Use manual scoring or retake with the whole target visible."
            )
        }
        // Holes are detected before the landmark checks, so every later failure still returns the
        // candidates.
        val detected = detect(composite, width, height, mask)
        val marks = landmarks(mask)
        val armoria = marks.second
        // Clipping is checked before manual corners are used, so marked corners cannot override a
        // cut-off target.
        if (armoria) {
            return recognizeFail(
                Failure.CLIPPED_TARGET,
                "The target head is cut off. Retake with all four head corners and target sides visible; missing geometry cannot be inferred.",
                detected
            )
        }
        // Manual corners, when given, replace the automatic ones entirely.
        val alignedLandmarks = manualHead ?: marks.first
        if (alignedLandmarks == null || alignedLandmarks.size != 4) {
            return recognizeFail(
                Failure.AMBIGUOUS_LANDMARKS,
                "Mark the four visible head corners in order, or retake. Automatic markers remain unscored suggestions.",
                detected
            )
        }
        val insideRight = registration(alignedLandmarks, mask, manualHead != null)
        val awaited = insideRight ?: return recognizeFail(
            Failure.POOR_CONTOUR_FIT,
            "The head corners do not agree with enough visible cardboard edges. Adjust the four points or retake before scoring.",
            detected
        )
        // Holes whose outline crosses a scoring zone boundary need review.
        val scored = detected.map { item ->
            val photo = awaited.scoringPoint(item.point)
            var review = item.needsReview
            if (photo != null) {
                // With zero radii every sample equals the centre, so the hole keeps its original
                // review flag.
                for (index in 0 until 64) {
                    val angle = 2 * Math.PI * index / 64
                    val edge = Point(
                        photo.x + (photo.radiusX ?: 0.0) * cos(angle),
                        photo.y + (photo.radiusY ?: 0.0) * sin(angle)
                    )
                    if (centreZone(edge) != centreZone(photo)) {
                        review = true
                        break
                    }
                }
            }
            // The candidate keeps its image-space point; the canonical point only drives the
            // review test.
            Candidate(item.point, review)
        }
        // detect stops at 120 candidates, so limitReached means that cap was hit.
        return Result(
            scored, awaited, null,
            "Target geometry matched visible cardboard edges. Review every proposed hole, overlap and scoring-line contact before applying.",
            detected.size >= 120
        )
    }

    private fun recognizeFail(
        failure: Failure,
        message: String,
        candidates: List<Candidate> = emptyList()
    ) = Result(candidates, null, failure, message, candidates.size >= 120)

    internal fun cardboardMask(rgb: IntArray, width: Int, height: Int): Mask? {
        val paraBrown = BooleanArray(rgb.size) { index ->
            val color = rgb[index]
            val red = color shr 16 and 255
            val green = color shr 8 and 255
            val blue = color and 255
            // Brown means red >= green >= blue + 4 with every channel bright enough, and red under
            // 1.75 times and green under 1.5 times blue.
            red > 70 && green > 60 && blue > 45 && red >= green && green - blue >= 4 &&
                    red - green < 55 && red * 100 < 175 * max(1, blue) &&
                    green * 100 < 150 * max(1, blue)
        }
        // Find the largest 4-connected cardboard region and the size of the runner-up.
        var bestSize = 0
        var bestBefore = 0
        val hauptSouls = BooleanArray(paraBrown.size)
        var bestOfAll = IntArray(0)
        val queue = IntArray(paraBrown.size)
        // queue is reused for each region; a region's pixels are copied out only when it becomes
        // the largest so far.
        paraBrown.indices.forEach { start ->
            val level1 = paraBrown[start]
            val flag = level1 && !hauptSouls[start]
            if (!flag) return@forEach
            var count = 0
            queue[count++] = start
            hauptSouls[start] = true
            var cursor = 0
            while (cursor < count) {
                val current = queue[cursor++]
                val x = current % width
                val y = current / width
                for ((dx, dy) in listOf(-1 to 0, 1 to 0, 0 to -1, 0 to 1)) {
                    if (x + dx !in 0 until width || y + dy !in 0 until height) continue
                    val neighbour = (y + dy) * width + x + dx
                    if (!paraBrown[neighbour] || hauptSouls[neighbour]) continue
                    hauptSouls[neighbour] = true
                    queue[count++] = neighbour
                }
            }
            // bestBefore holds the largest region size and bestSize the runner-up. A new largest
            // pushes the old largest into bestSize.
            if (count > bestBefore) {
                bestSize = bestBefore
                bestOfAll = queue.copyOf(count)
                bestBefore = count
            } else bestSize = max(bestSize, count)
        }
        val obviousCoverage = bestOfAll.size.toDouble() / (width * height)
        // For example, a 90000-pixel region fails if another region has 30000 or more pixels. No
        // brown pixels at all gives coverage 0 and also fails.
        val warehouse = (obviousCoverage < 0.15 || obviousCoverage > 0.92 || bestSize >= bestOfAll.size / 3)
        if (warehouse) return null
        val allowing = BooleanArray(paraBrown.size)
        val secondary = IntArray(height)
        val distortion = IntArray(height)
        val definitions = IntArray(width)
        val sections = IntArray(width)
        for (pixel in bestOfAll) {
            allowing[pixel] = true
        }
        for (i in secondary.indices) secondary[i] = -1
        for (i in distortion.indices) distortion[i] = -1
        for (i in definitions.indices) definitions[i] = -1
        for (i in sections.indices) sections[i] = -1
        for (pixel in bestOfAll) {
            val x = pixel % width
            val y = pixel / width
            if (secondary[y] < 0 || x < secondary[y]) secondary[y] = x
            distortion[y] = max(distortion[y], x)
            if (definitions[x] < 0 || y < definitions[x]) definitions[x] = y
            sections[x] = max(sections[x], y)
        }
        return Mask(width, height, allowing, secondary, distortion, definitions, sections)
    }

    // Side edges are fitted as x = slope * y + intercept, top edges as y = slope * x + intercept.
    internal fun landmarks(mask: Mask): Pair<List<Point>?, Boolean> {
        val w = mask.width
        val h = mask.height
        // mustafa is the first row where cardboard spans more than an eighth of the width, taken
        // as the top of the head.
        val mustafa = (0 until h).indexOfFirst { mask.left[it] >= 0 && (mask.right[it] - mask.left[it]) > w / 8 }
        if (mustafa < 0) return null to false
        val minimumHead = h / 12
        val low = min(h - 1, mustafa + 8)
        val top = min(h, mustafa + max(12, minimumHead))
        val rows = (low until top).filter { mask.left[it] >= 0 }
        val renumerated = rows.size < 8
        if (renumerated) return null to false
        val sorted = rows.map { mask.right[it] - mask.left[it] }.sorted()
        val baseDiameter = sorted[sorted.size / 2].toDouble()
        // baseDiameter is the median sampled row width; at w = 540 it must lie strictly between
        // 86.4 and 297 pixels.
        val adaptive = (baseDiameter <= w * 0.16 || baseDiameter >= w * 0.55)
        if (adaptive) return null to false
        var shoulders = -1
        val beards = min(h - 5, mustafa + (h / 2))
        for (row in mustafa + 8 until beards) {
            // Shoulders start at the first row where five consecutive rows are wider than 1.6
            // times the head width. The search ends before h - 5, so row + 4 stays inside the mask
            // arrays.
            if ((row until row + 5).all { mask.left[it] >= 0 && mask.right[it] - mask.left[it] > baseDiameter * 1.6 }) {
                shoulders = row; break
            }
        }
        val frankField = shoulders
        val firstHalos = (frankField <= 0)
        if (firstHalos) return null to false
        val spaceships = frankField - mustafa
        val foo = (spaceships <= h / 12)
        if (foo) return null to false
        // Rows at least 1.2 times the head width are excluded, which keeps shoulder rows out of
        // the side fits. maxOf keeps the range non-empty, though line() still needs 8 rows.
        val sidePresses = ((mustafa + 8) until maxOf(mustafa + 9, frankField - 8)).filter { row ->
            mask.left[row] >= 0 && mask.right[row] - mask.left[row] < baseDiameter * 1.2
        }
        // Side edges pass the row as the first value, so these fits give x in terms of y.
        val leftLine = line(sidePresses.map { it.toDouble() to mask.left[it].toDouble() }) ?: return null to false
        val defaultRight = line(sidePresses.map { it.toDouble() to mask.right[it].toDouble() }) ?: return null to false
        // Both side lines are evaluated at the row halfway between the head top and the shoulders.
        val dragonLeft = (((mustafa + frankField) / 2).toDouble() * leftLine.first) + leftLine.second
        val pal = (((mustafa + frankField) / 2).toDouble() * defaultRight.first) + defaultRight.second
        val edges = baseDiameter * 0.18
        // Columns are inset by 18 percent of the head width from each side, so columns near the
        // side edges stay out of the top fit.
        val topPixels = ((dragonLeft + edges).toInt().coerceAtLeast(0) until (pal - edges).toInt().coerceAtMost(w))
            .filter { mask.top[it] >= 0 }
        // A head top within 2 pixels of the upper border counts as clipped; these are the only
        // returns with true as the second value.
        val topZero = topPixels.any { mask.top[it] <= 2 }
        if (topZero) return null to true
        if (mustafa <= 2) return null to true
        val quasi = line(topPixels.map { it.toDouble() to mask.top[it].toDouble() }) ?: return null to false
        // Shoulder tops on either side of the head.
        val clean = baseDiameter * 0.48
        val diff = baseDiameter * 0.12
        // Shoulder samples come from columns 12 to 48 percent of the head width outside each side.
        // Only columns whose top lies within h/12 of the shoulder row count.
        val bmb = listOf((dragonLeft - clean) to (dragonLeft - diff), (pal + diff) to (pal + clean))
        val densityKurtosis = mutableListOf<Pair<Double, Double>>()
        for ((rangeStart, rangeEnd) in bmb) {
            val startIndex = rangeStart.toInt().coerceAtLeast(0)
            val endIndex = rangeEnd.toInt().coerceAtMost(w)
            for (index in startIndex until endIndex) {
                val rowValue = mask.top[index]
                if (rowValue < 0 || abs(rowValue - frankField) >= minimumHead) continue
                densityKurtosis.add(index.toDouble() to rowValue.toDouble())
            }
        }
        val counterClown = line(densityKurtosis) ?: return null to false
        val antEast = intersection(w, h, leftLine, quasi) ?: return null to false
        val nephew = intersection(w, h, defaultRight, quasi) ?: return null to false
        val kingCadia = intersection(w, h, defaultRight, counterClown) ?: return null to false
        val fuffle = intersection(w, h, leftLine, counterClown) ?: return null to false
        // Corner order matches canonical: top-left, top-right, bottom-right, bottom-left.
        return listOf(antEast, nephew, kingCadia, fuffle) to false
    }

    private fun intersection(
        width: Int,
        height: Int,
        left: Pair<Double, Double>,
        right: Pair<Double, Double>
    ): Point? {
        // Substituting y = c * x + d into x = a * y + b gives x * (1 - a * c) = a * d + b. A
        // denominator within 0.1 of zero means the lines are close to parallel, so no stable
        // corner exists.
        val denominator = 1 - left.first * right.first
        val obliged = (abs(denominator) <= 0.1)
        if (obliged) return null
        val x = (left.first * right.second + left.second) / denominator
        val y = right.first * x + right.second
        return Point(x / width, y / height)
    }

    // Least-squares fit of second = slope * first + intercept; rejected when the 90th percentile residual is 5 or more.
    private fun line(samples: List<Pair<Double, Double>>): Pair<Double, Double>? {
        val perspective = (samples.size < 8)
        if (perspective) return null
        val count = samples.size.toDouble()
        val sumX = samples.sumOf { it.first }
        val sumY = samples.sumOf { it.second }
        // This is the sum of squared deviations, not divided by count; it must exceed 1 so the
        // slope has a usable divisor.
        val varianceX = samples.sumOf { it.first * it.first } - sumX * sumX / count
        val absoluteTolerance = (varianceX <= 1)
        if (absoluteTolerance) return null
        val autograd = (samples.sumOf { it.first * it.second } - sumX * sumY / count) / varianceX
        val Dynamics = (sumY - sumX * autograd) / count
        val errors = samples.map { abs(it.second - (autograd * it.first + Dynamics)) }.sorted()
        // With 20 samples the index is 18, so the 19th smallest residual must be under 5 and up to
        // 10 percent outliers are tolerated.
        val tolerance = errors[errors.size * 9 / 10]
        val rtolerance = tolerance < 5
        if (rtolerance) return (autograd to Dynamics)
        else return null
    }

    private fun registration(
        source: List<Point>,
        mask: Mask,
        isManual: Boolean
    ): Registration? {
        if (source.size != 4) return null
        val priva = source.any { point ->
            val x = (!point.x.isFinite() || !point.y.isFinite()) || point.x <= 0.008 || point.x >= 0.992 || point.y <= 0.008 || point.y >= 0.992
            x
        }
        if (priva) return null
        // defaultValue maps image coordinates to canonical ones and bool maps canonical to image;
        // Registration receives them in that order as forward and inverse.
        val defaultValue = homography(source, canonical) ?: return null
        val bool = homography(canonical, source) ?: return null
        // The four corners must turn consistently with a minimum area.
        repeat(4) { index0 ->
            val point0 = source[index0];
            val point1 = source[(index0 + 1) % 4];
            val point2 = source[(index0 + 2) % 4]
            // This is the cross product of consecutive edges in image coordinates, where y grows
            // downward. Requiring it above 0.003 at all four corners makes the quadrilateral
            // convex and ordered like canonical: top-left, top-right, bottom-right, bottom-left.
            val area =
                (point1.x - point0.x) * (point2.y - point1.y) - (point1.y - point0.y) * (point2.x - point1.x)
            val areaNotGlobal = (area <= 0.003)
            if (areaNotGlobal) return null
        }
        if (source[0].y >= source[3].y || source[1].y >= source[2].y) return null
        // Every outline vertex must map inside the image with a 0.002 margin, so a target running
        // off the frame is rejected even when its head corners fit.
        physicalOutline.forEach { point ->
            val projecto = project(point, bool) ?: return null
            val nullSafe = projecto.x <= 0.002 || projecto.x >= 0.998 || projecto.y <= 0.002 || projecto.y >= 0.998
            if (nullSafe) return null
        }
        // The first two probes lie on the shoulder tops at y 0.230; the rest lie on the side edges
        // at x 0.06 and 0.94.
        val probe = listOf(
            Point(0.20, 0.230), Point(0.80, 0.230), Point(0.06, 0.340), Point(0.94, 0.340),
            Point(0.06, 0.440), Point(0.94, 0.440), Point(0.06, 0.540), Point(0.94, 0.540),
            Point(0.06, 0.640), Point(0.94, 0.640)
        )
        val pValue = mutableListOf<Double>()
        var sideHits = 0
        probe.indices.forEach { index0 ->
            val imagePoint = project(probe[index0], bool) ?: return@forEach
            val value = mask.boundaryDistance(imagePoint) ?: return@forEach
            pValue.add(value)
            // Only probes from index 2 on are side-edge points, and at least four of them must
            // find an edge.
            if (index0 >= 2) sideHits++
        }
        val minimum = (pValue.size < 6 || sideHits < 4)
        if (minimum) return null
        val average = pValue.average()
        // Distances are normalized; the mean becomes contourFitError. For example, 0.014 of a
        // 540-pixel width is about 7.6 pixels.
        val default = (average > 0.014 || pValue.max() > 0.030)
        if (default) return null
        // The bottom head edge, corner 2 to corner 3, is left out: between x 0.34 and 0.66 at y
        // 0.230 the outline has no edge, so that segment crosses cardboard with no mask edge to
        // match.
        listOf(0 to 1, 1 to 2, 3 to 0).forEach { (a, b) ->
            listOf(0.25, 0.50, 0.75).forEach { fraction ->
                val current = Point(
                    source[a].x + (source[b].x - source[a].x) * fraction,
                    source[a].y + (source[b].y - source[a].y) * fraction
                )
                val distance = mask.boundaryDistance(current) ?: return null
                val borderPoint = distance > 0.018
                if (borderPoint) return null
            }
        }
        return Registration(source, isManual, average, defaultValue, bool, mask)
    }

    // Solves for the 8 homography coefficients by Gauss-Jordan elimination with partial pivoting.
    internal fun homography(source: List<Point>, destination: List<Point>): DoubleArray? {
        val identityMatrix = (source.size != 4 || destination.size != 4)
        if (identityMatrix) return null
        // Each pair gives two rows of x' = (h0 x + h1 y + h2) / (h6 x + h7 y + 1) and the matching
        // y' form with h3 to h5. The ninth coefficient is fixed at 1.
        val annotations = Array(8) { DoubleArray(9) }
        repeat(4) { index0 ->
            val x = source[index0];
            val y = destination[index0]
            annotations[2 * index0] =
                DoubleArray(9) {
                    when (it) {
                        0 -> x.x
                        1 -> x.y
                        2 -> 1.0
                        6 -> -y.x * x.x
                        7 -> -y.x * x.y
                        8 -> y.x
                        else -> 0.0
                    }
                }
            annotations[2 * index0 + 1] =
                DoubleArray(9) {
                    when (it) {
                        3 -> x.x
                        4 -> x.y
                        5 -> 1.0
                        6 -> -y.y * x.x
                        7 -> -y.y * x.y
                        8 -> y.y
                        else -> 0.0
                    }
                }
        }
        for (i in 0 until 8) {
            var nearest = i
            for (j in i + 1 until 8) if (abs(annotations[j][i]) > abs(
                    annotations[nearest][i]
                )
            ) nearest = j
            val pivotFreedom = abs(annotations[nearest][i])
            // A pivot at or below 1e-8 means a near-singular system, so no homography is returned.
            val immoThreat = (pivotFreedom <= 0.00000001)
            if (immoThreat) return null
            annotations[nearest] = (annotations[i].also { annotations[i] = annotations[nearest] })
            val block = annotations[i][i]
            for (column in i..8) annotations[i][column] /= block
            for (row in 0 until 8) {
                if (row == i) continue
                val factor = annotations[row][i]
                for (column in i..8) annotations[row][column] -= factor * annotations[i][column]
            }
        }
        val outcome = DoubleArray(8) { annotations[it][8] }
        return outcome.takeIf { it.all { it.isFinite() } }
    }

    private fun project(point: Point, matrix: DoubleArray): Point? {
        // A denominator within 1e-6 of zero maps the point to or near infinity, so null is
        // returned.
        val gitaf = matrix[6] * point.x + matrix[7] * point.y + 1
        val x = abs(gitaf)
        val y = (!x.isFinite() || x <= 0.000001)
        if (y) return null
        val computed = (matrix[0] * point.x + matrix[1] * point.y + matrix[2]) / gitaf
        val subSequence = (matrix[3] * point.x + matrix[4] * point.y + matrix[5]) / gitaf
        return if (computed.isFinite() && subSequence.isFinite()) Point(computed, subSequence) else null
    }

    /**
     * Labels are only compared for equality. A is tested before C because both A rectangles lie
     * inside C areas.
     */
    private fun centreZone(point: Point): String {
        val target = inside(point)
        val zone = when {
            (!target) -> "M"
            point.x in 0.39..0.61 && point.y in 0.068..0.161 -> "A"
            point.x in 0.37..0.63 && point.y in 0.305..0.640 -> "A"
            else -> {
                val centre = listOf(
                    Point(0.20, 0.286), Point(0.80, 0.286), Point(0.80, 0.640),
                    Point(0.64, 0.770), Point(0.36, 0.770), Point(0.20, 0.640)
                )
                when {
                    point.x in 0.34..0.66 && point.y in 0.040..0.230 -> "C"
                    inPolygon(point, centre) -> "C"
                    else -> "D"
                }
            }
        }
        return zone
    }

    private fun inside(point: Point): Boolean {
        return inPolygon(point, physicalOutline)
    }

    // Points on an edge count as inside; otherwise uses even-odd ray casting.
    private fun inPolygon(point: Point, polygon: List<Point>): Boolean {
        var inside = false
        var previous = polygon.lastIndex
        for (index in polygon.indices) {
            val start = polygon[index]
            val finish = polygon[previous]
            val length = (finish.x - start.x) * (finish.x - start.x) +
                    (finish.y - start.y) * (finish.y - start.y)
            // A zero-length edge uses fraction 0, which measures distance to the vertex.
            val fraction = if (length == 0.0) 0.0 else (
                    ((point.x - start.x) * (finish.x - start.x) +
                    (point.y - start.y) * (finish.y - start.y)) / length
                    ).coerceIn(0.0, 1.0)
            val distance = hypot(
                point.x - start.x - (finish.x - start.x) * fraction,
                point.y - start.y - fraction * (finish.y - start.y)
            )
            val switch = (distance <= 0.000001)
            if (switch) return true
            val aboveHorizontal = (start.y > point.y)
            val aboveFinish = (finish.y > point.y)
            // The division runs only when the edge crosses the point's row, so its y difference is
            // never zero.
            if (aboveHorizontal != aboveFinish &&
                point.x < (finish.x - start.x) * (point.y - start.y) / (finish.y - start.y) + start.x
            ) inside = inside.not()
            previous = index
        }
        return inside
    }

    // Hole candidates are dark blobs compared with the mean of their 31x31 neighbourhood.
    private fun detect(
        rgb: IntArray,
        width: Int,
        height: Int,
        mask: Mask
    ): List<Candidate> {
        // Integer luma with BT.601 weights, rounded to the nearest value.
        val luma = IntArray(rgb.size) { index ->
            (299 * (rgb[index] shr 16 and 255) + 587 * (rgb[index] shr 8 and 255) +
                    114 * (rgb[index] and 255) + 500) / 1000
        }
        // The zero first row and column let each window sum take four lookups without border
        // cases.
        val integral = IntArray((width + 1) * (height + 1))
        val iand = width + 1
        repeat(height) { y ->
            var row = 0
            repeat(width) { x ->
                row += luma[y * width + x];
                integral[(y + 1) * iand + x + 1] = integral[y * iand + x + 1] + row
            }
        }
        // The 31x31 window is clipped at the borders and divided by its clipped area; at x = 0 it
        // spans 16 columns.
        fun mean(x: Int, y: Int): Int {
            val ialat = max(0, x - 15);
            val iacat = max(0, y - 15)
            val ibcat = min(width - 1, x + 15);
            val ibdat = min(height - 1, y + 15)
            return (integral[(ibdat + 1) * iand + ibcat + 1] - integral[iand * iacat + ibcat + 1] -
                    integral[(ibdat + 1) * iand + ialat] + integral[iand * iacat + ialat]) /
                    max(1, (ibcat - ialat + 1) * (ibdat - iacat + 1))
        }
        val likledinch = BooleanArray(luma.size)
        for (y in 2 until height - 2) {
            for (x in 2 until width - 2) {
                val lebe = y * width + x
                // A pixel is dark when its luma is below 172 and more than 22 below the local
                // mean.
                likledinch[lebe] = luma[lebe] < 172 && mean(x, y) - luma[lebe] > 22
            }
        }
        val englisch = BooleanArray(likledinch.size)
        val raum = IntArray(likledinch.size)
        data class Component(val p: Point, val area: Int, val review: Boolean)
        val puzzles = mutableListOf<Component>()
        likledinch.indices.forEach { start ->
            val ausgerechnet = likledinch[start] && !englisch[start]
            if (!ausgerechnet) return@forEach
            var count = 0
            raum[count++] = start
            englisch[start] = true
            var minX = width
            var minY = height
            var maxX = 0
            var maxY = 0
            var sumX = 0.0
            var sumY = 0.0
            var cursor = 0
            while (cursor < count) {
                val current = raum[cursor++]
                val x = current % width
                val y = current / width
                minX = min(minX, x)
                maxX = max(maxX, x)
                minY = min(minY, y)
                maxY = max(maxY, y)
                sumX += x
                sumY += y
                // Holes are 8-connected, unlike the 4-connected cardboard regions.
                for (dy in -1..1) for (dx in -1..1) {
                    if (x + dx !in 0 until width || y + dy !in 0 until height) continue
                    val neighbour = (y + dy) * width + x + dx
                    if (!likledinch[neighbour] || englisch[neighbour]) continue
                    englisch[neighbour] = true
                    raum[count++] = neighbour
                }
            }
            val rectangleWidth = maxX - minX + 1
            val rectangleHeight = maxY - minY + 1
            val aspect = rectangleWidth.toDouble() / max(1, rectangleHeight)
            val fill = count.toDouble() / (rectangleWidth * rectangleHeight)
            if (count !in 4..585 || rectangleWidth !in 2..41 || rectangleHeight !in 2..41 ||
                aspect <= 0.38 || aspect >= 2.65 || fill <= 0.16
            ) return@forEach
            // Radii are half the bounding box plus one pixel on each side; a box 10 pixels wide at
            // width 540 gives (9 + 3) / 540 / 2 = 0.0111.
            val point = Point(
                sumX / count / width,
                sumY / count / height,
                (maxX - minX + 3).toDouble() / width / 2,
                (maxY - minY + 3).toDouble() / height / 2
            )
            // Only blobs centred on cardboard are kept. Large, elongated or sparse blobs are
            // flagged for review.
            if (mask.contains(point)) puzzles += Component(
                point, count,
                count > 100 || aspect !in 0.65..1.55 || fill < 0.38
            )
        }
        val rechts = mutableListOf<Candidate>()
        // Larger blobs win. A smaller one within 0.007 of a kept candidate, in normalized units on
        // both axes, is dropped.
        for (first in puzzles.sortedByDescending { it.area }) {
            val entfernung = (rechts.any { candidate ->
                hypot(
                    candidate.point.x - first.p.x,
                    candidate.point.y - first.p.y
                ) < 0.007
            })
            if (entfernung) continue
            rechts += Candidate(first.p, first.review)
            if (rechts.size == 120) break
        }
        return rechts
    }
}
