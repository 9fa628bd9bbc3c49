/*
 * Turns typed stage timing text into numbers and copies them onto a Score. parse does every check
 * and returns null on any bad input, and timingIsValid and applying each call it again, since
 * nothing is cached.
 */
package com.lanvotro.competition.core

/**
 * Raw score entry for one stage, kept as the text that was typed.
 */
data class ScoreDraft(
    val time: String,
    val additionalTimes: List<String> = emptyList(),
    val shotText: String = ""
) {
    private data class Timing(
        val seconds: Double,
        val components: List<Double>?,
        val shots: List<Double>?
    )

    /**
     * The returns inside the lambdas exit parse itself, because buildList and map are inline, so
     * one bad entry rejects the whole draft.
     */
    private fun parse(): Timing? {
        val first = time.trim().toDoubleOrNull()?.takeIf(::validTime) ?: return null
        val components = if (additionalTimes.isEmpty()) {
            null
        } else {
            buildList<Double> {
                add(first)
                for (text in additionalTimes) {
                    add(text.trim().toDoubleOrNull() ?: return null)
                }
            }
        }
        /**
         * With extra times, seconds is what Score.totalTime gives, and a null from it fails the
         * parse.
         */
        val seconds = components?.let { Score.totalTime(it) ?: return null } ?: first

        if (shotText.isBlank()) {
            return Timing(seconds, components, null)
        }

        // Shot times can't be combined with additional component times.
        if (components != null) return null

        val shots = shotText.split(',').map { text ->
            text.trim().toDoubleOrNull() ?: return null
        }
        /**
         * For time 12.5, shots "3.1, 7.0, 12.5" pass, "3.1, 3.1, 12.5" fail the strict increase,
         * and "3.1, 7.0" fail the last-shot match.
         */
        if (shots.isEmpty() ||
            shots.size > 150 ||
            shots.last() != seconds ||
            shots.any { !validTime(it) } ||
            shots.zipWithNext().any { (previous, elapsed) -> !(elapsed > previous) }
        ) {
            return null
        }
        return Timing(seconds, components, shots)
    }

    val timingIsValid: Boolean
        get() = parse() != null

    /**
     * A draft that fails to parse sets seconds, shots and components to null but is still stored
     * as inputDraft.
     */
    fun applying(score: Score): Score {
        val parsed = parse()
        return score.copy(
            seconds = parsed?.seconds,
            shotTimes = parsed?.shots,
            timeComponents = parsed?.components,
            inputDraft = this
        )
    }
}
