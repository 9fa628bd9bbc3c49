package com.lanvotro.competition

import com.lanvotro.competition.core.newID

/**
 * Each instance gets a fresh id unless one is passed; copy() keeps the existing id.
 */
internal data class ReviewedPhotoMark(
    val id: String = newID(),
    val x: Double,
    val y: Double,
    val zone: String,
    val confirmed: Boolean = false,
    val radiusX: Double = 0.0,
    val radiusY: Double = 0.0,
    val confidence: Double? = null,
    val uncertain: Boolean = false,
    val origin: String = "automatic_candidate"
)
