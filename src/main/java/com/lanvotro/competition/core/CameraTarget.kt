/*
 * Holds one camera-scored target observation, with Gson field names and constructor defaults for
 * the target type, geometry version, coordinate space and zone polygons. The
 * validReviewedObservation check accepts it only when those values match the defaults, the
 * alignment is confirmed by an allowed method, and the record is reviewed and flagged as needing
 * no further review. It then range-checks the counts and validates each shot through isValidShot.
 * Finally it requires the number of shots in each zone to equal the A, C and D counts.
 */
package com.lanvotro.competition.core

import com.google.gson.annotations.SerializedName

data class CameraTarget(
    @SerializedName("target_id") val targetID: String,
    val alignment: CameraAlignment,
    val shots: List<CameraShot>,
    val counts: CameraCounts,
    @SerializedName("manual_review_required") val manualReviewRequired: Boolean,
    val reviewed: Boolean,
    @SerializedName("target_type") val targetType: String = "downrange_ipsc_guide_v1",
    @SerializedName("target_geometry_version") val targetGeometryVersion: String =
        "downrange-ipsc-guide-1",
    @SerializedName("physical_calibration") val physicalCalibration: Boolean = false,
    @SerializedName("target_geometry") val targetGeometry: Map<String, List<List<Double>>> =
        guideGeometry,
    @SerializedName("coordinate_space") val coordinateSpace: String = "normalized_target",
) {
    val validReviewedObservation: Boolean
        get() {
            // Rejects an empty target ID and any target type other than the guide type used as the
            // default.
            if (targetID.isEmpty() || targetType != "downrange_ipsc_guide_v1") {
                return false
            }
            if (targetGeometryVersion != "downrange-ipsc-guide-1" ||
                physicalCalibration || coordinateSpace != "normalized_target" ||
                alignment.method !in listOf("manual_guide", "four_corner_homography") ||
                !alignment.confirmed || !reviewed || manualReviewRequired
            ) {
                return false
            }
            // Each count must lie in 0..999. Misses are range-checked here, but unlike A, C and D
            // they are never compared with a shot tally.
            if (!listOf(counts.a, counts.c, counts.d, counts.misses).all { it in 0 until 1_000 }) {
                return false
            }
            // A repeated shot ID rejects the whole observation.
            if (shots.map { it.id }.distinct().size != shots.size) return false
            if (shots.any { !isValidShot(it) }) return false
            // Example: two A shots and one C shot pass only when the counts are a=2, c=1 and d=0.
            return shots.count { it.zone == "A" } == counts.a &&
                shots.count { it.zone == "C" } == counts.c &&
                shots.count { it.zone == "D" } == counts.d
        }

    private fun isValidShot(shot: CameraShot): Boolean {
        if (shot.id.isEmpty()) return false
        // Position and both radii must all be normalized fractions in 0.0..1.0 inclusive.
        if (!listOf(shot.x, shot.y, shot.radiusX, shot.radiusY).all {
                it in 0.0..1.0
            }
        ) {
            return false
        }
        if (shot.zone !in listOf("A", "C", "D")) return false
        // Zone is already limited to A, C or D, so else means D. Points are fixed per zone, so a C
        // shot must carry exactly 3.
        val expectedPoints = when (shot.zone) {
            "A" -> 5
            "C" -> 3
            else -> 1
        }
        if (shot.points != expectedPoints) return false
        // Manual shots must have no confidence value, while heuristic shots need one in 0.0..1.0.
        // Any other confidence kind fails.
        if (shot.confidenceKind == "manual" && shot.confidence == null) return true
        if (shot.confidenceKind == "heuristic") {
            val confidence = shot.confidence
            if (confidence != null && confidence in 0.0..1.0) return true
        }
        return false
    }

    /**
     * Shared by every instance as the targetGeometry default. linkedMapOf keeps the zones in the
     * order outer, bodyC, headC, headA, bodyA.
     */
    companion object {
        // Zone outlines as polygons of [x, y] points in normalized target coordinates.
        val guideGeometry: Map<String, List<List<Double>>> =
            linkedMapOf(
                "outer" to listOf(
                    listOf(0.34, 0.054), listOf(0.66, 0.054), listOf(0.66, 0.230),
                    listOf(0.82, 0.230), listOf(0.94, 0.314), listOf(0.94, 0.733),
                    listOf(0.78, 0.946), listOf(0.22, 0.946), listOf(0.06, 0.733),
                    listOf(0.06, 0.314), listOf(0.18, 0.230), listOf(0.34, 0.230),
                ),
                "bodyC" to listOf(
                    listOf(0.20, 0.286), listOf(0.80, 0.286), listOf(0.80, 0.640),
                    listOf(0.64, 0.770), listOf(0.36, 0.770), listOf(0.20, 0.640),
                ),
                "headC" to listOf(
                    listOf(0.34, 0.040), listOf(0.66, 0.040), listOf(0.66, 0.230),
                    listOf(0.34, 0.230),
                ),
                "headA" to listOf(
                    listOf(0.39, 0.068), listOf(0.61, 0.068), listOf(0.61, 0.161),
                    listOf(0.39, 0.161),
                ),
                "bodyA" to listOf(
                    listOf(0.37, 0.305), listOf(0.63, 0.305), listOf(0.63, 0.64),
                    listOf(0.37, 0.64),
                ),
            )
    }
}
