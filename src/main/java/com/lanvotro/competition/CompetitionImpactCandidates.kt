/*
 * Finds dark, compact blobs in a grayscale image as candidate impacts on the target. A summed-area
 * table gives each pixel's local mean in constant time, and a threshold marks pixels well below
 * that mean. A breadth-first fill then groups the marked pixels into blobs. Blobs are filtered by
 * size, shape and position inside the target outline, then thinned largest-first to at most 80
 * impacts in normalised 0..1 coordinates.
 */
package com.lanvotro.competition

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

object CompetitionImpactCandidates {
    fun detect(pixels: IntArray, width: Int, height: Int): List<CompetitionPhotoImpact> {
        // Pixels are row-major, one int per pixel; an empty or mis-sized array fails here with
        // IllegalArgumentException.
        require(width > 0 && height > 0 && pixels.size == width * height)
        // Integral image with one extra row and column of zeros.
        val stride = width + 1
        // Cell (y+1, x+1) holds the sum of rows 0..y and columns 0..x: the running sum of the
        // current row plus the cell directly above.
        val integral = IntArray((height + 1) * stride)
        for (y in 0 until height) {
            var row = 0
            for (x in 0 until width) {
                row += pixels[y * width + x]; integral[(y + 1) * stride + x + 1] = integral[y * stride + x + 1] + row
            }
        }
        // Inclusive box sum by inclusion-exclusion; for a single pixel (x0 = x1, y0 = y1) it
        // returns that pixel's value.
        fun sum(x0: Int, y0: Int, x1: Int, y1: Int) =
            integral[(y1 + 1) * stride + x1 + 1] - integral[y0 * stride + x1 + 1] - integral[(y1 + 1) * stride + x0] + integral[y0 * stride + x0]
        // Mark pixels that are dark and clearly darker than their local neighbourhood.
        val mask = BooleanArray(pixels.size); val radius = 10
        // A two-pixel border is never marked. Near edges the window is clipped, so the mean uses
        // fewer pixels: at x = 2, y = 2 the box is 13 by 13 instead of 21 by 21.
        for (y in 2 until height - 2) for (x in 2 until width - 2) {
            val x0 = max(0, x - radius); val y0 = max(0, y - radius); val x1 = min(width - 1, x + radius); val y1 = min(height - 1, y + radius)
            // Integer division truncates the mean toward zero.
            val mean = sum(x0, y0, x1, y1) / ((x1 - x0 + 1) * (y1 - y0 + 1))
            val value = pixels[y * width + x]
            mask[y * width + x] = value < 172 && mean - value > 22
        }
        // Flood-fill 8-connected blobs and keep those shaped like an impact.
        val visited = BooleanArray(mask.size); val queue = IntArray(mask.size)
        val candidates = mutableListOf<Pair<Int, CompetitionPhotoImpact>>()
        for (start in mask.indices) {
            if (!mask[start] || visited[start]) continue
            // Each pixel is marked visited when it is queued, so it enters the queue at most once
            // and tail ends as the blob's pixel count; one queue of mask.size entries therefore
            // serves every blob.
            var head = 0; var tail = 0; queue[tail++] = start; visited[start] = true
            var left = width; var right = 0; var top = height; var bottom = 0; var sx = 0L; var sy = 0L
            while (head < tail) {
                val index = queue[head++]; val x = index % width; val y = index / width
                left = min(left, x); right = max(right, x); top = min(top, y); bottom = max(bottom, y); sx += x; sy += y
                for (ny in max(0, y - 1)..min(height - 1, y + 1)) for (nx in max(0, x - 1)..min(width - 1, x + 1)) {
                    val next = ny * width + nx
                    if (mask[next] && !visited[next]) { visited[next] = true; queue[tail++] = next }
                }
            }
            val area = tail; val w = right - left + 1; val h = bottom - top + 1; val ratio = w.toDouble() / h
            // Example: a blob 4 wide and 6 tall with 18 pixels has ratio 0.667 and fill 0.75, so
            // it passes every bound.
            val fill = area.toDouble() / (w * h); if (area < 3 || area >= 261 || w < 2 || w >= 28 || h < 2 || h >= 28 || ratio <= 0.38 || ratio >= 2.65 || fill <= 0.16) continue
            // The centroid is divided by the image size, giving coordinates in 0..1 like the
            // target geometry.
            val x = sx.toDouble() / area / width; val y = sy.toDouble() / area / height
            if (x <= 0.08 || x >= 0.92 || y <= 0.05 || y >= 0.96 || !CompetitionIpscGeometry.inside(x, y)) continue
            // Score averages squareness and fill: for the same blob, 0.667 * 0.5 + 0.75 * 0.5 ≈
            // 0.71.
            val score = (min(ratio, 1 / ratio) * 0.5 + fill.coerceIn(0.0, 1.0) * 0.5).coerceIn(0.0, 1.0)
            candidates += area to CompetitionPhotoImpact(
                x, y, radiusX = ((w + 2.0) / width / 2).coerceIn(0.0095, 0.03),
                radiusY = ((h + 2.0) / height / 2).coerceIn(0.0057, 0.02), confidence = score
            )
        }
        // Largest blobs first; drop any that lie too close to an accepted one.
        val accepted = mutableListOf<CompetitionPhotoImpact>()
        // The sort is stable, so blobs of equal area keep row-major scan order. A blob within 0.02
        // normalised distance of an accepted one is dropped, and acceptance stops at 80.
        for ((_, item) in candidates.sortedByDescending { it.first }) {
            if (accepted.none { hypot(it.x - item.x, it.y - item.y) < 0.02 }) {
                accepted += item; if (accepted.size == 80) break
            }
        }
        return accepted
    }
}
