package com.lanvotro.competition.core

import java.util.UUID

fun newID(): String = UUID.randomUUID().toString()

/**
 * Rejects NaN, infinity, zero and negatives; 86,400 is an inclusive upper bound.
 */
private fun Double.validTime(): Boolean = isFinite() && this > 0 && this <= 86_400.0
