/*
 * Pairs an alignment method name with whether it was confirmed.
 */
package com.lanvotro.competition.core

data class CameraAlignment(
    val method: String,
    val confirmed: Boolean,
)
