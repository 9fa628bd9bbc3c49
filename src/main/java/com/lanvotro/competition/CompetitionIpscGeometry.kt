/*
 * Describes a target in normalised 0..1 coordinates with polygons and rectangles, and maps points
 * and elliptical impacts to zone letters. zone classifies a single point. impactZone samples rings
 * around an impact and keeps the best-ranked zone that any sample touches. A shared even-odd
 * polygon test decides containment, with points on an edge counted as inside.
 */
package com.lanvotro.competition

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

object CompetitionIpscGeometry {
    /**
     * Vertex lists close implicitly, because contains pairs the last vertex with the first.
     */
    val outer = listOf(.34 to .054, .66 to .054, .66 to .23, .82 to .23, .94 to .314,
        .94 to .733, .78 to .946, .22 to .946, .06 to .733, .06 to .314, .18 to .23,
        .34 to .23)
    val bodyC = listOf(.2 to .286, .8 to .286, .8 to .64, .64 to .77, .36 to .77, .2 to .64)

    fun inside(x: Double, y: Double) = contains(x, y, outer)

    fun zone(x: Double, y: Double): String {
        // Checks run from outside inward, and the A rectangles are tested before C, so a point
        // inside both gets A.
        if (!contains(x, y, outer)) return "M"
        val aHead = x in .39..0.61 && y in .068..0.161
        val aBody = x in .37..0.63 && y in .305..0.64
        if (aHead || aBody) return "A"
        if ((x in .34..0.66 && y in .04..0.23) || contains(x, y, bodyC)) return "C"
        return "D"
    }

    fun impactZone(
        x: Double, y: Double, radiusX: Double = .0095, radiusY: Double = .0057,
    ): String {
        val rank = listOf("A", "C", "D", "M")
        var worst = zone(x, y)
        // Three rings of 64 samples are taken, at 35%, 70% and full radius; negative radii become
        // zero, which collapses every sample onto the centre.
        for (scale in listOf(.35, .7, 1.0)) for (step in 0 until 64) {
            val angle = step * 2 * PI / 64
            val sampleX = x + cos(angle) * radiusX.coerceAtLeast(0.0) * scale
            val sampleY = y + radiusY.coerceAtLeast(0.0) * sin(angle) * scale
            val candidate = zone(sampleX, sampleY)
            // A smaller index in rank wins, so worst ends as the earliest-ranked zone any sample
            // touches; the loop returns as soon as that is A, the first entry.
            if (rank.indexOf(candidate) < rank.indexOf(worst)) worst = candidate
            if (worst == "A") return worst
        }
        return worst
    }

    private fun contains(x: Double, y: Double, p: List<Pair<Double, Double>>): Boolean {
        var inside = false
        var j = p.lastIndex
        for (i in p.indices) {
            val (ax, ay) = p[i]; val (bx, by) = p[j]
            val dx = bx - ax; val dy = by - ay; val length2 = dx * dx + dy * dy
            // A zero-length edge from a repeated vertex skips the on-edge test and cannot count as
            // a crossing either.
            if (length2 > 0) {
                // Points on an edge count as inside.
                val ox = x - ax; val oy = y - ay
                val t = ((ox * dx + oy * dy) / length2).coerceIn(0.0, 1.0)
                // Checks the distance from the point to the nearest point of segment a..b.
                if (hypot(ox - t * dx, oy - t * dy) <= 1e-6) return true
            }
            // crosses holds only when ay and by lie on opposite sides of y, so dy is never zero in
            // the division. j = i runs on every pass, not only when the if holds, which keeps j at
            // the previous vertex.
            val crosses = ay > y != by > y
            if (crosses && x < ax + (y - ay) * dx / dy) inside = !inside; j = i
        }
        return inside
    }
}
