/*
 * Lists the four scoring methods, each with a display label.
 */
package com.lanvotro.competition.core

enum class ScoringMethod(val label: String) {
    POINTS("Points-based"),
    HIT_FACTOR("Hit factor"),
    SCORE("Score"),
    TIME("Time"),
}
