/*
 * Holds one impact in normalised coordinates; zone is recomputed by ring sampling on every read.
 */
package com.lanvotro.competition

data class CompetitionPhotoImpact(
    val x: Double, val y: Double, val radiusX: Double = .0095, val radiusY: Double = .0057, val confidence: Double? = null,
) {
    val zone get() = CompetitionIpscGeometry.impactZone(x, y, radiusX, radiusY)
}
