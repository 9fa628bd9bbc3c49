/*
 * Finds a cardboard target in a photo, proposes bullet holes and maps them onto a fixed canonical
 * target shape. recognize drives the pipeline: it composites ARGB over black, segments the largest
 * brown region into a Mask, and detects dark blobs as hole candidates. It then locates four head
 * corners from the mask edges, or takes manual corners, and fits a homography to the canonical
 * head corners. Each stage can stop early with a Result that carries a Failure and any candidates
 * already found. Image points are fractions of width and height in 0..1, and canonical points use
 * the units of physicalOutline.
 */
package com.lanvotro.targetphoto

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Holds no mutable state; every function works only on its arguments and the constant outlines
 * below.
 */
object RegisteredTargetPhoto {
    /**
     * In image space, x and y are fractions of the image width and height; after scoringPoint they
     * are canonical units. The radii are the hole's half-extents in the same units, and null is
     * treated as zero.
     */
    data class Point(
        val x: Double,
        val y: Double,
        val radiusX: Double? = null,
        val radiusY: Double? = null
    )

    /**
     * needsReview is first set by detect for large or oddly shaped blobs, and recognize also sets
     * it when the hole's outline crosses a scoring zone.
     */
    data class Candidate(val point: Point, val needsReview: Boolean)

    /**
     * recognize checks these in declaration order, so the first failing stage decides which value
     * is reported.
     */
    enum class Failure {
        INVALID_IMAGE, NO_CARDBOARD, CLIPPED_TARGET, AMBIGUOUS_LANDMARKS, POOR_CONTOUR_FIT
    }

    /**
     * recognizeFail always yields a null registration with a non-null failure, and the success
     * path yields the reverse. limitReached turns true at 120 candidates, which is the cap in
     * detect.
     */
    data class Result(
        val candidates: List<Candidate>,
        val registration: Registration?,
        val failure: Failure?,
        val message: String,
        val limitReached: Boolean = false
    )

    /**
     * The twelve-vertex target outline in canonical units. inside() uses it for hit tests, and
     * registration requires every vertex to project inside the image.
     */
    val physicalOutline = listOf(
        Point(0.34, 0.054), Point(0.66, 0.054), Point(0.66, 0.230),
        Point(0.82, 0.230), Point(0.94, 0.314), Point(0.94, 0.733),
        Point(0.78, 0.946), Point(0.22, 0.946), Point(0.06, 0.733),
        Point(0.06, 0.314), Point(0.18, 0.230), Point(0.34, 0.230)
    )

    /**
     * The head rectangle's corners in the order top-left, top-right, bottom-right, bottom-left.
     * This is the same order that landmarks returns and that manual points must follow.
     */
    internal val canonical = listOf(
        Point(0.34, 0.054), Point(0.66, 0.054),
        Point(0.66, 0.230), Point(0.34, 0.230)
    )

    /**
     * Only registration() builds this, after all its geometric checks have passed. forward maps
     * image fractions to canonical units, and inverse maps canonical units back to the image.
     */
    class Registration internal constructor(
        val imageLandmarks: List<Point>,
        val isManual: Boolean,
        val contourFitError: Double,
        private val forward: DoubleArray,
        private val inverse: DoubleArray,
        private val mask: Mask
    ) {
        /**
         * Returns the hole in canonical units with projected radii. It returns null when the
         * centre is off the cardboard, projects degenerately or falls outside the outline, or when
         * the radii are invalid or project too large.
         */
        fun scoringPoint(p: Point): Point? {
            if (!mask.contains(p)) return null
            val projected = project(p, forward) ?: return null
            if (!inside(projected)) return null
            // A null radius counts as zero, so a bare point maps without any ellipse sampling.
            val radiusX = p.radiusX ?: 0.0
            val radiusY = p.radiusY ?: 0.0

            // These limits are in image fractions; for example, 0.08 of a 540-pixel width is about
            // 43 pixels.
            if ((!radiusX.isFinite()) || !radiusY.isFinite() || radiusX < 0 ||
                    radiusY < 0 || radiusX > 0.08 || radiusY > 0.08) return null

            // Project the hole's ellipse outline to get its radii on the canonical target.
            var rx = 0.0
            var ry = 0.0
            if (radiusX > 0.0 || radiusY > 0.0) {
                // Samples 32 points on the image ellipse and keeps the largest per-axis offset
                // from the projected centre. The result is the projected outline's half-extent,
                // not exact ellipse axes: a radius of 0.01 under a mapping that doubles x gives rx
                // 0.02. Because repeat is inline, the return null inside it exits scoringPoint
                // itself.
                repeat(32) { index ->
                    val angle = 2 * Math.PI * index / 32
                    val edge = Point(
                        p.x + (radiusX * cos(angle)),
                        p.y + (radiusY * sin(angle))
                    )
                    val projectedEdge = project(edge, forward) ?: return null
                    rx = max(rx, abs(projectedEdge.x - projected.x))
                    ry = max(ry, abs(projectedEdge.y - projected.y))
                }
            }
            // The cap here is in canonical units, applied after projection.
            if (rx > 0.10 || ry > 0.10) return null

            return projected.copy(radiusX = rx, radiusY = ry)
        }

        /**
         * Applies the inverse homography only; no mask or outline checks are made, so the result
         * can lie off the cardboard.
         */
        fun imagePoint(canonical: Point): Point? {
            return project(canonical, inverse)
        }
    }

    /**
     * pixels marks the chosen region. left and right hold the leftmost and rightmost region column
     * of each row, and top and bottom hold the topmost and bottommost region row of each column,
     * with -1 where a row or column has no region pixel.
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
        /**
         * p is in image fractions and is converted to a pixel by truncation.
         */
        fun contains(p: Point): Boolean {
            val x = (p.x * width).toInt()
            val y = (p.y * height).toInt()

            // Requiring strictly 0 < x, y < 1 keeps the truncated indices within 0 until width and
            // height before any array access.
            if (!p.x.isFinite() || !p.y.isFinite() || p.x <= 0 || p.x >= 1 ||
                    p.y <= 0 || p.y >= 1) return false
            // The pixel must lie within its row's span and its column's span. A -1 marker fails
            // the `in 0..x` test, so empty rows and columns reject the point.
            if (!(left[y] in 0..x && x <= right[y] && top[x] in 0..y && y <= bottom[x])) return false
            // Accept when any ring around the point is mostly cardboard.
            for ((inner, outer, threshold) in listOf(
                Triple(4, 7, 0.58),
                Triple(8, 12, 0.72),
                Triple(13, 18, 0.78)
            )) {
                // Counts annulus pixels between the inner and outer radius. Pixels nearer than
                // inner are skipped, so a dark hole at the point does not lower the ratio. A ring
                // passes with at least 60 in-image pixels and enough cardboard: 60 of 100 gives
                // 0.60, which clears 0.58 for the first ring.
                var total = 0
                var on = 0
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

        /**
         * Returns the smallest distance, in fractions per axis, from p to any region edge pixel in
         * rows or columns within 0.045 of p. It returns null near the image border or when no such
         * edge exists.
         */
        internal fun boundaryDistance(p: Point): Double? {
            if ((!p.x.isFinite()) || !p.y.isFinite() || p.x <= 0.008 || p.x >= 0.992 || p.y <= 0.008 || p.y >= 0.992) return null
            val px = p.x * width
            val py = p.y * height
            var minimum = Double.POSITIVE_INFINITY
            for (row in 0 until height) {
                // Limits the scan to a band around p; rows without cardboard carry -1 and are
                // skipped.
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
            // minimum stays infinite when no row or column in either band had cardboard, which
            // becomes null.
            return if (!minimum.isFinite()) null else minimum
        }
    }

    /**
     * argb is row-major with width * height entries. manualHead, when given, must be four
     * image-fraction corners in canonical order and replaces the automatic corners. landmarks
     * still runs, so a clipped head is rejected even with manual points.
     */
    fun recognize(
        argb: IntArray,
        width: Int,
        height: Int,
        manualHead: List<Point>? = null
    ): Result {
        // Only a width of exactly 540 and a height in 240..1080 are accepted.
        if (width != 540 || height !in 240..1080 || argb.size != width * height) {
            return recognizeFail(
                Failure.INVALID_IMAGE,
                "Use a clear, upright, full-target photograph. Retake before scoring."
            )
        }
        // Composite over black using the alpha channel.
        val composite = IntArray(argb.size)
        // Premultiplies each channel by alpha with rounding: for red 200 and alpha 128, (25600 +
        // 127) / 255 gives 100. A fully transparent pixel becomes black, which the brown test
        // rejects because red must exceed 70.
        argb.indices.forEach { index ->
            val color = argb[index]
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
        // Detection runs before the landmark checks so that later failures can still return these
        // candidates.
        val detected = detect(composite, width, height, mask)
        val marks = landmarks(mask)
        // The second value from landmarks is true only when the head touches the image top.
        if (marks.second) {
            return recognizeFail(
                Failure.CLIPPED_TARGET,
                "The target head is cut off. Retake with all four head corners and target sides visible; missing geometry cannot be inferred.",
                detected
            )
        }
        val alignedLandmarks = manualHead ?: marks.first
        if (alignedLandmarks == null || alignedLandmarks.size != 4) {
            return recognizeFail(
                Failure.AMBIGUOUS_LANDMARKS,
                "Mark the four visible head corners in order, or retake. Automatic markers remain unscored suggestions.",
                detected
            )
        }
        // isManual records whether the corners came from manualHead.
        val registered = registration(alignedLandmarks, mask, manualHead != null) ?: return recognizeFail(
            Failure.POOR_CONTOUR_FIT,
            "The head corners do not agree with enough visible cardboard edges. Adjust the four points or retake before scoring.",
            detected
        )
        // Holes whose outline crosses a scoring zone boundary need review.
        val scored = detected.map { item ->
            val mapped = registered.scoringPoint(item.point)
            var review = item.needsReview
            if (mapped != null) {
                for (index in 0 until 64) {
                    val angle = 2 * Math.PI * index / 64
                    val edge = Point(
                        mapped.x + (mapped.radiusX ?: 0.0) * cos(angle),
                        mapped.y + (mapped.radiusY ?: 0.0) * sin(angle)
                    )
                    if (centreZone(edge) != centreZone(mapped)) {
                        review = true
                        break
                    }
                }
            }
            Candidate(item.point, review)
        }
        // Success carries every detected candidate, including those scoringPoint rejects.
        return Result(
            scored, registered, null,
            "Target geometry matched visible cardboard edges. Review every proposed hole, overlap and scoring-line contact before applying.",
            detected.size >= 120
        )
    }

    private fun recognizeFail(
        failure: Failure,
        message: String,
        candidates: List<Candidate> = emptyList()
    ) = Result(candidates, null, failure, message, candidates.size >= 120)

    /**
     * Marks brown pixels and flood-fills 4-connected regions, keeping the largest. It rejects the
     * image when that region covers under 15% or over 92% of it, or when the runner-up is at least
     * a third of its size. It then records per-row and per-column extents.
     */
    internal fun cardboardMask(rgb: IntArray, width: Int, height: Int): Mask? {
        val brown = BooleanArray(rgb.size) { index ->
            val color = rgb[index]
            val red = color shr 16 and 255
            val green = color shr 8 and 255
            val blue = color and 255
            // Worked example: (150, 120, 90) passes each test: green - blue = 30, red - green =
            // 30, 15000 < 15750 and 12000 < 13500.
            red > 70 && green > 60 && blue > 45 && red >= green && green - blue >= 4 &&
                    red - green < 55 && red * 100 < 175 * max(1, blue) &&
                    green * 100 < 150 * max(1, blue)
        }
        // Find the largest 4-connected cardboard region and the size of the runner-up.
        var secondSize = 0
        var largestSize = 0
        val visited = BooleanArray(brown.size)
        var largestRegion = IntArray(0)
        // queue is reused for every region; after a fill, queue[0 until count] holds exactly that
        // region's pixels, so copyOf must happen before the next fill overwrites it.
        val queue = IntArray(brown.size)
        brown.indices.forEach { start ->
            if (!brown[start] || visited[start]) return@forEach
            var count = 0
            queue[count++] = start
            visited[start] = true
            var cursor = 0
            while (cursor < count) {
                val current = queue[cursor++]
                val x = current % width
                val y = current / width
                for ((dx, dy) in listOf(-1 to 0, 1 to 0, 0 to -1, 0 to 1)) {
                    if (x + dx !in 0 until width || y + dy !in 0 until height) continue
                    val neighbour = (y + dy) * width + x + dx
                    if (!brown[neighbour] || visited[neighbour]) continue
                    visited[neighbour] = true
                    queue[count++] = neighbour
                }
            }
            // largestSize holds the largest region size and secondSize the runner-up. A new largest
            // pushes the old largest into secondSize.
            if (count > largestSize) {
                secondSize = largestSize
                largestRegion = queue.copyOf(count)
                largestSize = count
            } else secondSize = max(secondSize, count)
        }
        // With no brown pixels at all, largestRegion stays empty, coverage is 0 and the mask is
        // rejected.
        val coverage = largestRegion.size.toDouble() / (width * height)
        if (coverage < 0.15 || coverage > 0.92 || secondSize >= largestRegion.size / 3) return null
        val regionPixels = BooleanArray(brown.size)
        val rowLeft = IntArray(height)
        val rowRight = IntArray(height)
        val columnTop = IntArray(width)
        val columnBottom = IntArray(width)
        for (pixel in largestRegion) {
            regionPixels[pixel] = true
        }
        // -1 is the "no region pixel" marker that Mask and landmarks test for.
        for (i in rowLeft.indices) rowLeft[i] = -1
        for (i in rowRight.indices) rowRight[i] = -1
        for (i in columnTop.indices) columnTop[i] = -1
        for (i in columnBottom.indices) columnBottom[i] = -1
        for (pixel in largestRegion) {
            val x = pixel % width
            val y = pixel / width
            if (rowLeft[y] < 0 || x < rowLeft[y]) rowLeft[y] = x
            rowRight[y] = max(rowRight[y], x)
            if (columnTop[x] < 0 || y < columnTop[x]) columnTop[x] = y
            columnBottom[x] = max(columnBottom[x], y)
        }
        return Mask(width, height, regionPixels, rowLeft, rowRight, columnTop, columnBottom)
    }

    // Side edges are fitted as x = slope * y + intercept, top edges as y = slope * x + intercept.
    internal fun landmarks(mask: Mask): Pair<List<Point>?, Boolean> {
        val w = mask.width
        val h = mask.height
        // headTop is the first row where cardboard spans more than an eighth of the width, taken
        // as the top of the head.
        val headTop = (0 until h).indexOfFirst { mask.left[it] >= 0 && (mask.right[it] - mask.left[it]) > w / 8 }
        if (headTop < 0) return null to false
        // minimumHead is h / 12, for example 80 for h = 960.
        val minimumHead = h / 12
        val low = min(h - 1, headTop + 8)
        // The width-sampling band runs from headTop + 8 up to headTop + max(12, h / 12): with
        // headTop 100 and h 960, that is rows 108 until 180.
        val top = min(h, headTop + max(12, minimumHead))
        val rows = (low until top).filter { mask.left[it] >= 0 }
        if (rows.size < 8) return null to false
        val sorted = rows.map { mask.right[it] - mask.left[it] }.sorted()
        // The upper median of the band widths. It must lie strictly between 16% and 55% of w,
        // which is 86.4 to 297 pixels for w = 540.
        val baseDiameter = sorted[sorted.size / 2].toDouble()
        if (baseDiameter <= w * 0.16 || baseDiameter >= w * 0.55) return null to false
        var shoulders = -1
        // Stopping at h - 5 keeps the five-row window inside the arrays.
        val shoulderSearchEnd = min(h - 5, headTop + (h / 2))
        for (row in headTop + 8 until shoulderSearchEnd) {
            // Shoulders are the first row starting five rows that are all wider than 1.6 times the
            // base, for example wider than 240 pixels when the base is 150.
            if ((row until row + 5).all { mask.left[it] >= 0 && mask.right[it] - mask.left[it] > baseDiameter * 1.6 }) {
                shoulders = row; break
            }
        }
        if (shoulders <= 0) return null to false
        // The head must be taller than h / 12 rows from its top to the shoulders.
        if (shoulders - headTop <= h / 12) return null to false
        // The upper bound of at least headTop + 9 keeps the range non-empty. Rows wider than 1.2
        // times the base are dropped so that flaring rows do not bend the side lines.
        val sideRows = ((headTop + 8) until maxOf(headTop + 9, shoulders - 8)).filter { row ->
            mask.left[row] >= 0 && mask.right[row] - mask.left[row] < baseDiameter * 1.2
        }
        // Side lines are fitted as column = slope * row + intercept; any fit failure returns no
        // corners.
        val leftLine = line(sideRows.map { it.toDouble() to mask.left[it].toDouble() }) ?: return null to false
        val rightLine = line(sideRows.map { it.toDouble() to mask.right[it].toDouble() }) ?: return null to false
        // Each side's column is evaluated at the integer middle row between headTop and shoulders.
        val leftX = (((headTop + shoulders) / 2).toDouble() * leftLine.first) + leftLine.second
        val rightX = (((headTop + shoulders) / 2).toDouble() * rightLine.first) + rightLine.second
        val inset = baseDiameter * 0.18
        // Inset by 18% of the base from each side, so the top fit avoids the side edges;
        // coerceAtMost(w) keeps the until range in bounds.
        val topColumns = ((leftX + inset).toInt().coerceAtLeast(0) until (rightX - inset).toInt().coerceAtMost(w))
            .filter { mask.top[it] >= 0 }
        // Clipping is reported only when the earlier steps succeed, and only when some top-edge
        // column, or headTop itself, is at row 2 or above it.
        if (topColumns.any { mask.top[it] <= 2 }) return null to true
        if (headTop <= 2) return null to true
        // The top line is fitted as row = slope * column + intercept.
        val topLine = line(topColumns.map { it.toDouble() to mask.top[it].toDouble() }) ?: return null to false
        // Shoulder tops on either side of the head.
        val shoulderOuter = baseDiameter * 0.48
        val shoulderInner = baseDiameter * 0.12
        val shoulderRanges = listOf((leftX - shoulderOuter) to (leftX - shoulderInner), (rightX + shoulderInner) to (rightX + shoulderOuter))
        val shoulderSamples = mutableListOf<Pair<Double, Double>>()
        for ((rangeStart, rangeEnd) in shoulderRanges) {
            val startIndex = rangeStart.toInt().coerceAtLeast(0)
            val endIndex = rangeEnd.toInt().coerceAtMost(w)
            for (index in startIndex until endIndex) {
                val rowValue = mask.top[index]
                if (rowValue < 0 || abs(rowValue - shoulders) >= minimumHead) continue
                shoulderSamples.add(index.toDouble() to rowValue.toDouble())
            }
        }
        // One line is fitted through both shoulders' samples together.
        val shoulderLine = line(shoulderSamples) ?: return null to false
        // Each corner meets a side line (x in terms of y) and a top or shoulder line (y in terms
        // of x), returned in canonical corner order.
        val topLeft = intersection(w, h, leftLine, topLine) ?: return null to false
        val topRight = intersection(w, h, rightLine, topLine) ?: return null to false
        val bottomRight = intersection(w, h, rightLine, shoulderLine) ?: return null to false
        val bottomLeft = intersection(w, h, leftLine, shoulderLine) ?: return null to false
        return listOf(topLeft, topRight, bottomRight, bottomLeft) to false
    }

    /**
     * Substituting y = c x + d into x = a y + b gives x (1 - a c) = a d + b, which is the formula
     * below with a and b from left and c and d from right. Near-parallel pairs with |1 - a c| ≤
     * 0.1 return null. The result is converted to fractions.
     */
    private fun intersection(
        width: Int,
        height: Int,
        left: Pair<Double, Double>,
        right: Pair<Double, Double>
    ): Point? {
        val denominator = 1 - left.first * right.first
        if (abs(denominator) <= 0.1) return null
        val x = (left.first * right.second + left.second) / denominator
        val y = right.first * x + right.second
        return Point(x / width, y / height)
    }

    // Least-squares fit of second = slope * first + intercept; rejected when the 90th percentile residual is 5 or more.
    private fun line(samples: List<Pair<Double, Double>>): Pair<Double, Double>? {
        if (samples.size < 8) return null
        val count = samples.size.toDouble()
        val sumX = samples.sumOf { it.first }
        val sumY = samples.sumOf { it.second }
        val varianceX = samples.sumOf { it.first * it.first } - sumX * sumX / count
        if (varianceX <= 1) return null
        val slope = (samples.sumOf { it.first * it.second } - sumX * sumY / count) / varianceX
        val intercept = (sumY - sumX * slope) / count
        val errors = samples.map { abs(it.second - (slope * it.first + intercept)) }.sorted()
        val tolerance = errors[errors.size * 9 / 10]
        if (tolerance < 5) return (slope to intercept)
        else return null
    }

    /**
     * Fits the homography, then rejects corner sets that turn the wrong way, invert top and
     * bottom, push the outline off the image, or whose projected outline and head edges do not lie
     * near mask edges.
     */
    private fun registration(
        source: List<Point>,
        mask: Mask,
        isManual: Boolean
    ): Registration? {
        if (source.size != 4) return null
        if (source.any { point ->
                (!point.x.isFinite() || !point.y.isFinite()) || point.x <= 0.008 || point.x >= 0.992 || point.y <= 0.008 || point.y >= 0.992
            }) return null
        // forward maps image coordinates to canonical ones and inverse maps canonical to image;
        // Registration receives them in that order as forward and inverse.
        val forward = homography(source, canonical) ?: return null
        val inverse = homography(canonical, source) ?: return null
        // The four corners must turn consistently with a minimum area.
        repeat(4) { index0 ->
            val point0 = source[index0];
            val point1 = source[(index0 + 1) % 4];
            val point2 = source[(index0 + 2) % 4]
            val area =
                (point1.x - point0.x) * (point2.y - point1.y) - (point1.y - point0.y) * (point2.x - point1.x)
            if (area <= 0.003) return null
        }
        if (source[0].y >= source[3].y || source[1].y >= source[2].y) return null
        // Because forEach is inline, return null exits registration as soon as any outline vertex
        // lands within 0.002 of the image edge.
        physicalOutline.forEach { point ->
            val projected = project(point, inverse) ?: return null
            if (projected.x <= 0.002 || projected.x >= 0.998 || projected.y <= 0.002 || projected.y >= 0.998) return null
        }
        // The first two probes lie on the outline's shoulder tops at y 0.230, and the rest lie on
        // its left and right sides at x 0.06 and 0.94.
        val probe = listOf(
            Point(0.20, 0.230), Point(0.80, 0.230), Point(0.06, 0.340), Point(0.94, 0.340),
            Point(0.06, 0.440), Point(0.94, 0.440), Point(0.06, 0.540), Point(0.94, 0.540),
            Point(0.06, 0.640), Point(0.94, 0.640)
        )
        val distances = mutableListOf<Double>()
        var sideHits = 0
        // Probes that project badly or have no nearby edge are skipped rather than rejected.
        // sideHits counts only side probes, which start at index 2.
        probe.indices.forEach { index0 ->
            val imagePoint = project(probe[index0], inverse) ?: return@forEach
            val value = mask.boundaryDistance(imagePoint) ?: return@forEach
            distances.add(value)
            if (index0 >= 2) sideHits++
        }
        if (distances.size < 6 || sideHits < 4) return null
        val average = distances.average()
        // average becomes contourFitError. Both it and the worst probe distance are in image
        // fractions.
        if (average > 0.014 || distances.max() > 0.030) return null
        // Checks three points on each of the top, right and left head edges; any missing or
        // distant edge rejects. Edge 2 to 3 is skipped because the span from x 0.34 to 0.66 at y
        // 0.230 is not part of physicalOutline.
        listOf(0 to 1, 1 to 2, 3 to 0).forEach { (a, b) ->
            listOf(0.25, 0.50, 0.75).forEach { fraction ->
                val current = Point(
                    source[a].x + (source[b].x - source[a].x) * fraction,
                    source[a].y + (source[b].y - source[a].y) * fraction
                )
                val distance = mask.boundaryDistance(current) ?: return null
                if (distance > 0.018) return null
            }
        }
        return Registration(source, isManual, average, forward, inverse, mask)
    }

    // Solves for the 8 homography coefficients by Gauss-Jordan elimination with partial pivoting.
    internal fun homography(source: List<Point>, destination: List<Point>): DoubleArray? {
        if (source.size != 4 || destination.size != 4) return null
        val system = Array(8) { DoubleArray(9) }
        repeat(4) { index0 ->
            val from = source[index0];
            val to = destination[index0]
            system[2 * index0] =
                DoubleArray(9) {
                    when (it) {
                        0 -> from.x
                        1 -> from.y
                        2 -> 1.0
                        6 -> -to.x * from.x
                        7 -> -to.x * from.y
                        8 -> to.x
                        else -> 0.0
                    }
                }
            system[2 * index0 + 1] =
                DoubleArray(9) {
                    when (it) {
                        3 -> from.x
                        4 -> from.y
                        5 -> 1.0
                        6 -> -to.y * from.x
                        7 -> -to.y * from.y
                        8 -> to.y
                        else -> 0.0
                    }
                }
        }
        for (i in 0 until 8) {
            var pivot = i
            for (j in i + 1 until 8) if (abs(system[j][i]) > abs(
                    system[pivot][i]
                )
            ) pivot = j
            // A near-zero best pivot, for example from three collinear corners, means no unique
            // solution.
            if (abs(system[pivot][i]) <= 0.00000001) return null
            // Swaps rows i and pivot using the also idiom.
            system[pivot] = (system[i].also { system[i] = system[pivot] })
            val pivotValue = system[i][i]
            // Normalises the pivot row, then clears column i from every other row, so after the
            // loop column 8 holds the solution directly.
            for (column in i..8) system[i][column] /= pivotValue
            for (row in 0 until 8) {
                if (row == i) continue
                val factor = system[row][i]
                for (column in i..8) system[row][column] -= factor * system[i][column]
            }
        }
        val outcome = DoubleArray(8) { system[it][8] }
        return outcome.takeIf { it.all { it.isFinite() } }
    }

    /**
     * A denominator near zero means the point is close to the line that the mapping sends to
     * infinity, so null is returned.
     */
    private fun project(point: Point, matrix: DoubleArray): Point? {
        val denominator = matrix[6] * point.x + matrix[7] * point.y + 1
        val magnitude = abs(denominator)
        if (!magnitude.isFinite() || magnitude <= 0.000001) return null
        val x = (matrix[0] * point.x + matrix[1] * point.y + matrix[2]) / denominator
        val y = (matrix[3] * point.x + matrix[4] * point.y + matrix[5]) / denominator
        return if (x.isFinite() && y.isFinite()) Point(x, y) else null
    }

    /**
     * Labels a canonical point by zone, and recognize only compares labels for equality. "A"
     * rectangles are tested before the "C" head rectangle and hexagon. For example, (0.5, 0.1)
     * gives A, (0.5, 0.2) gives C, and (0.1, 0.5) gives D.
     */
    private fun centreZone(point: Point): String {
        return when {
            !inside(point) -> "M"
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
            val fraction = if (length == 0.0) 0.0 else (
                    ((point.x - start.x) * (finish.x - start.x) +
                    (point.y - start.y) * (finish.y - start.y)) / length
                    ).coerceIn(0.0, 1.0)
            val distance = hypot(
                point.x - start.x - (finish.x - start.x) * fraction,
                point.y - start.y - fraction * (finish.y - start.y)
            )
            if (distance <= 0.000001) return true
            val startAbove = (start.y > point.y)
            val finishAbove = (finish.y > point.y)
            if (startAbove != finishAbove &&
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
        // Weighted luma with rounding; white (255, 255, 255) gives (255000 + 500) / 1000 = 255.
        val luma = IntArray(rgb.size) { index ->
            (299 * (rgb[index] shr 16 and 255) + 587 * (rgb[index] shr 8 and 255) +
                    114 * (rgb[index] and 255) + 500) / 1000
        }
        // Entry (y + 1, x + 1) sums luma over rows 0..y and columns 0..x. Row 0 and column 0 stay
        // zero, so box sums need no edge cases.
        val integral = IntArray((width + 1) * (height + 1))
        val stride = width + 1
        repeat(height) { y ->
            var row = 0
            repeat(width) { x ->
                row += luma[y * width + x];
                integral[(y + 1) * stride + x + 1] = integral[y * stride + x + 1] + row
            }
        }
        // The window is clipped at the borders, so it holds fewer pixels there: 16 by 16 at (0,
        // 0).
        fun mean(x: Int, y: Int): Int {
            val left = max(0, x - 15);
            val top = max(0, y - 15)
            val right = min(width - 1, x + 15);
            val bottom = min(height - 1, y + 15)
            return (integral[(bottom + 1) * stride + right + 1] - integral[stride * top + right + 1] -
                    integral[(bottom + 1) * stride + left] + integral[stride * top + left]) /
                    max(1, (right - left + 1) * (bottom - top + 1))
        }
        val dark = BooleanArray(luma.size)
        // The two-pixel image border is never marked dark.
        for (y in 2 until height - 2) {
            for (x in 2 until width - 2) {
                val index = y * width + x
                // For example, luma 100 with a local mean of 130 is dark, since 130 - 100 = 30 >
                // 22.
                dark[index] = luma[index] < 172 && mean(x, y) - luma[index] > 22
            }
        }
        val visited = BooleanArray(dark.size)
        val queue = IntArray(dark.size)
        data class Component(val p: Point, val area: Int, val review: Boolean)
        val components = mutableListOf<Component>()
        dark.indices.forEach { start ->
            if (!dark[start] || visited[start]) return@forEach
            var count = 0
            queue[count++] = start
            visited[start] = true
            var minX = width
            var minY = height
            var maxX = 0
            var maxY = 0
            var sumX = 0.0
            var sumY = 0.0
            var cursor = 0
            while (cursor < count) {
                val current = queue[cursor++]
                val x = current % width
                val y = current / width
                minX = min(minX, x)
                maxX = max(maxX, x)
                minY = min(minY, y)
                maxY = max(maxY, y)
                sumX += x
                sumY += y
                for (dy in -1..1) for (dx in -1..1) {
                    if (x + dx !in 0 until width || y + dy !in 0 until height) continue
                    val neighbour = (y + dy) * width + x + dx
                    if (!dark[neighbour] || visited[neighbour]) continue
                    visited[neighbour] = true
                    queue[count++] = neighbour
                }
            }
            val rectangleWidth = maxX - minX + 1
            val rectangleHeight = maxY - minY + 1
            val aspect = rectangleWidth.toDouble() / max(1, rectangleHeight)
            val fill = count.toDouble() / (rectangleWidth * rectangleHeight)
            // A solid 5 by 5 blob of 21 pixels has aspect 1 and fill 0.84, so it is kept.
            if (count !in 4..585 || rectangleWidth !in 2..41 || rectangleHeight !in 2..41 ||
                aspect <= 0.38 || aspect >= 2.65 || fill <= 0.16
            ) return@forEach
            // Radii are half the bounding box plus one pixel per side: minX 100 and maxX 104 on a
            // 540-pixel width give 7 / 540 / 2, or 3.5 pixels.
            val point = Point(
                sumX / count / width,
                sumY / count / height,
                (maxX - minX + 3).toDouble() / width / 2,
                (maxY - minY + 3).toDouble() / height / 2
            )
            // The review flag is raised for areas over 100 pixels, aspects outside 0.65..1.55, or
            // fill below 0.38.
            if (mask.contains(point)) components += Component(
                point, count,
                count > 100 || aspect !in 0.65..1.55 || fill < 0.38
            )
        }
        val candidates = mutableListOf<Candidate>()
        // Largest areas go first, so a smaller blob within 0.007 (per-axis fractions, about 3.8
        // pixels across 540) of an accepted one is dropped.
        for (component in components.sortedByDescending { it.area }) {
            if (candidates.any { candidate ->
                hypot(
                    candidate.point.x - component.p.x,
                    candidate.point.y - component.p.y
                ) < 0.007
            }) continue
            candidates += Candidate(component.p, component.review)
            // recognize reports reaching this cap through limitReached.
            if (candidates.size == 120) break
        }
        return candidates
    }
}
