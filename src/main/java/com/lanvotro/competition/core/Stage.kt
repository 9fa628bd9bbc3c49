/*
 * Describes one match stage, and valid checks its fields without changing them.
 */
package com.lanvotro.competition.core

/// A stage in a match.
data class Stage(
    val id: String = newID(),
    val name: String,
    val requiredHits: Int,
    val rounds: Int,
    val maximumPoints: Double,
    val benchmarkTime: Double? = null
) {
    /** This does not attempt to repair invalid field data. */
    val valid: Boolean
        get() {
            if (name.isBlank()) {
                return false
            }
            if (requiredHits !in 1..200) {
                return false
            }
            // Rounds can't be fewer than the required hits, so with 12 hits rounds must fall in
            // 12..500.
            if (rounds !in requiredHits..500) {
                return false
            }
            // Together with the zero check below, this keeps maximum points in the range above 0
            // and up to 10,000.
            if (!maximumPoints.isFinite() || maximumPoints !in 0.0..10_000.0) {
                return false
            }
            if (maximumPoints == 0.0) {
                return false
            }
            // A null benchmark passes, and one that is set must be finite and above zero.
            return benchmarkTime?.let { it.isFinite() && it > 0.0 } != false
        }
}
