/*
 * Wraps a list of camera targets under a schema version tag and exposes a validity check over the
 * whole review.
 */
package com.lanvotro.competition.core

import com.google.gson.annotations.SerializedName

data class CameraReview(
    @SerializedName("schema_version") val schemaVersion: String = "camera-shots.v1",
    val targets: List<CameraTarget>,
) {
    // Between 1 and 20 targets with unique IDs, each of them valid.
    val validReviewedObservation: Boolean
        get() = schemaVersion == "camera-shots.v1" &&
            targets.isNotEmpty() &&
            targets.size <= 20 &&
            targets.map { it.targetID }.distinct().size == targets.size &&
            targets.all { it.validReviewedObservation }
}
