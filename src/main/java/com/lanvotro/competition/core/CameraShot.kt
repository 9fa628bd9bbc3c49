/*
 * One shot record for Gson with position, two radii, zone, points, a nullable confidence and its
 * kind, and review reasons; multiword fields map to snake_case keys.
 */
package com.lanvotro.competition.core

import com.google.gson.annotations.SerializedName

data class CameraShot(
    val id: String,
    val x: Double,
    val y: Double,
    @SerializedName("radius_x") val radiusX: Double,
    @SerializedName("radius_y") val radiusY: Double,
    val zone: String,
    val points: Int,
    val confidence: Double?,
    @SerializedName("confidence_kind") val confidenceKind: String,
    @SerializedName("review_reasons") val reviewReasons: List<String> = emptyList(),
)
