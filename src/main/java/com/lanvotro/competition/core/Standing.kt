/*
 * Holds one person's optional point, hit-factor, time and net-point totals, a completed count and
 * an optional position.
 */
package com.lanvotro.competition.core

/**
 * One person's standing.
 */
data class Standing(
    val person: Person,
    val points: Double?,
    val hitFactor: Double?,
    val seconds: Double?,
    val netPoints: Double?,
    val completed: Int,
    val position: Int? = null
) {
    val id: String get() = person.id
}
